/*
 * Shows a ten-key numpad where the user types a five-digit control code for a ticket, then opens
 * FallbackAztecActivity with that code. onCreate binds the views, reads "ticket_id" from the
 * launching intent, wires the key listeners and sets the initial Done state. Each digit key
 * highlights while pressed and, on release, calls performNumpadAction. That method either appends
 * a digit through buildControlCode, removes the last digit, or launches the next activity. The
 * controlCode string is the shared state: its length picks the display slot to fill or clear, and
 * through updateDoneButton it enables Done only at exactly five digits. Both back views simply
 * close the screen.
 */
package lv.welsalix.pasazieruvilciens.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.base.BaseActivity;
import lv.welsalix.pasazieruvilciens.util.GeneralUtils;

/**
 * Implements View.OnClickListener so onCreate can pass this to the two back views. The numpad keys
 * use separate anonymous OnTouchListener instances instead of onClick.
 */
public class ControlCodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which the entered code is sent to FallbackAztecActivity. It is
     * public, so other classes can refer to the same key string.
     */
    public static final String CONTROL_CODE = "control_code";

    private static final String TAG = "Vilciens | " + ControlCodeActivity.class.getSimpleName();
    /**
     * Action keys that performNumpadAction switches on. All ten digit keys fall into one branch,
     * so their distinct values only serve to tell them apart from backspace and done.
     */
    private static final String NUMPAD_1 = "numpad_1";
    private static final String NUMPAD_2 = "numpad_2";
    private static final String NUMPAD_3 = "numpad_3";
    private static final String NUMPAD_4 = "numpad_4";
    private static final String NUMPAD_5 = "numpad_5";
    private static final String NUMPAD_6 = "numpad_6";
    private static final String NUMPAD_7 = "numpad_7";
    private static final String NUMPAD_8 = "numpad_8";
    private static final String NUMPAD_9 = "numpad_9";
    private static final String NUMPAD_0 = "numpad_0";

    /**
     * Non-digit actions. Their touch listeners pass null as the number, and performNumpadAction
     * does not read the number in these branches.
     */
    private static final String NUMPAD_BACKSPACE = "numpad_backspace";
    private static final String NUMPAD_DONE = "numpad_done";

    /**
     * This is both the exact length at which Done becomes enabled and the cap beyond which extra
     * digits are ignored. It must not exceed the count of TextView slots in
     * wrapperControlCodeRepresentation, because buildControlCode indexes those slots by the
     * current length.
     */
    private static final int CONTROL_CODE_MAX_LENGTH = 5;

    public FrameLayout container;

    /**
     * Read from the launching intent's "ticket_id" extra and forwarded unchanged on Done. It stays
     * 0 when the intent has no extras, and Bundle.getLong also yields 0 when the key is absent.
     */
    private long ticketId;
    /**
     * Digits entered so far, starting empty. Appends only happen below the cap and removals only
     * above zero, so its length stays between 0 and CONTROL_CODE_MAX_LENGTH. Its length is always
     * the index of the next display slot to fill.
     */
    private String controlCode = "";

    //////////////////////////////////////////
    //             Lifecycle                //
    //////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide every id looked up below. A missing id leaves its field null,
        // and the listener setup or updateDoneButton then fails when it dereferences that field.
        setContentView(R.layout.activity_control_code);

        // All numpad views must be bound before setNumpadButtonListeners and updateDoneButton run
        // at the end of onCreate, since both use these fields.
        wrapperControlCodeRepresentation = findViewById(R.id.wrapperControlCodeRepresentation);
        wrapperControlCodeInput1 = findViewById(R.id.wrapperControlCodeInput1);
        wrapperControlCodeInput2 = findViewById(R.id.wrapperControlCodeInput2);
        wrapperControlCodeInput3 = findViewById(R.id.wrapperControlCodeInput3);
        wrapperControlCodeInput4 = findViewById(R.id.wrapperControlCodeInput4);
        wrapperControlCodeInput5 = findViewById(R.id.wrapperControlCodeInput5);
        wrapperControlCodeInput6 = findViewById(R.id.wrapperControlCodeInput6);
        wrapperControlCodeInput7 = findViewById(R.id.wrapperControlCodeInput7);
        wrapperControlCodeInput8 = findViewById(R.id.wrapperControlCodeInput8);
        wrapperControlCodeInput9 = findViewById(R.id.wrapperControlCodeInput9);
        wrapperControlCodeInput0 = findViewById(R.id.wrapperControlCodeInput0);
        wrapperControlCodeInputBackspace = findViewById(R.id.wrapperControlCodeInputBackspace);
        wrapperControlCodeInputDone = findViewById(R.id.wrapperControlCodeInputDone);


        //////////////////////////////////////////
        //             Action bar               //
        //////////////////////////////////////////
        View ivBack = findViewById(R.id.ivBack);
        // Both back views share this activity's onClick, which treats them the same way.
        ivBack.setOnClickListener(this);

        View wrapperBackToTicket = findViewById(R.id.wrapperBackToTicket);
        wrapperBackToTicket.setOnClickListener(this);

        // Without extras, ticketId keeps its default 0, and that 0 is still sent when Done is
        // pressed.
        Intent intent = getIntent();
        Bundle intentExtras = intent.getExtras();
        if (intentExtras != null) {
            ticketId = intentExtras.getLong("ticket_id");
        }

        // Listeners come first, then updateDoneButton. With the still-empty code, that call
        // disables Done and tints its icon gray, so the next activity cannot start before five
        // digits exist.
        setNumpadButtonListeners();
        updateDoneButton();

    }

    @Override
    public void onClick(View view) {

        // Only the two listed ids do anything; a click from any other view falls through the
        // switch with no effect.
        switch (view.getId()) {

            case R.id.ivBack: {
                // Both branches run the same two steps:
                // GeneralUtils.temporaryDisableWindowInteractivity, then finish(), which closes
                // this screen without setting a result.
                GeneralUtils.temporaryDisableWindowInteractivity(this);
                finish();
                break;
            }

            // Same behaviour as ivBack, kept as its own case so that either id closes the screen.
            case R.id.wrapperBackToTicket: {
                GeneralUtils.temporaryDisableWindowInteractivity(this);
                finish();
                break;
            }

        }

    }

    //////////////////////////////////////////
    //             Numpad                   //
    //////////////////////////////////////////

    ViewGroup wrapperControlCodeRepresentation;
    /**
     * Key wrappers assigned in onCreate, not at declaration. Each digit listener casts child 0 of
     * its wrapper to TextView, and updateDoneButton casts child 0 of the Done wrapper to
     * ImageView. The layout must keep those views as the first child.
     */
    ViewGroup wrapperControlCodeInput1;
    ViewGroup wrapperControlCodeInput2;
    ViewGroup wrapperControlCodeInput3;
    ViewGroup wrapperControlCodeInput4;
    ViewGroup wrapperControlCodeInput5;
    ViewGroup wrapperControlCodeInput6;
    ViewGroup wrapperControlCodeInput7;
    ViewGroup wrapperControlCodeInput8;
    ViewGroup wrapperControlCodeInput9;
    ViewGroup wrapperControlCodeInput0;
    ViewGroup wrapperControlCodeInputBackspace;
    ViewGroup wrapperControlCodeInputDone;

    /**
     * Uses touch listeners rather than click listeners so the digit keys can show a pressed look
     * on ACTION_DOWN and commit only on ACTION_UP. The ten digit listeners differ only in the
     * wrapper they restyle and the constant and digit they pass. A new key has to copy all three
     * branches, including the cancel branch.
     */
    private void setNumpadButtonListeners() {

        wrapperControlCodeInput1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning true on ACTION_DOWN claims the gesture, which is what makes the later
                // ACTION_UP or ACTION_CANCEL reach this listener. While pressed, the key shows the
                // active background with white text.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    wrapperControlCodeInput1.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad_active));
                    ((TextView) wrapperControlCodeInput1.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.white));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    // Idle styling is restored before acting, so the key looks released even if
                    // the action starts another activity. The release position is not checked: any
                    // ACTION_UP after this key's ACTION_DOWN enters the digit.
                    wrapperControlCodeInput1.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput1.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    performNumpadAction(NUMPAD_1, 1);
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    // ACTION_CANCEL, such as when a parent view takes over the gesture, only
                    // restores the idle styling, so no digit is entered.
                    wrapperControlCodeInput1.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput1.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    return true;
                }

                // Other actions such as ACTION_MOVE return false. The gesture was already claimed
                // on ACTION_DOWN, so this does not stop ACTION_UP from arriving later.
                return false;
            }
        });

        // Key 2 repeats the pattern of key 1, passing NUMPAD_2 and the digit 2.
        wrapperControlCodeInput2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    wrapperControlCodeInput2.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad_active));
                    ((TextView) wrapperControlCodeInput2.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.white));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    wrapperControlCodeInput2.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput2.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    performNumpadAction(NUMPAD_2, 2);
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    wrapperControlCodeInput2.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput2.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    return true;
                }

                return false;
            }
        });

        wrapperControlCodeInput3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    wrapperControlCodeInput3.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad_active));
                    ((TextView) wrapperControlCodeInput3.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.white));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    wrapperControlCodeInput3.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput3.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    performNumpadAction(NUMPAD_3, 3);
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    wrapperControlCodeInput3.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput3.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    return true;
                }

                return false;
            }
        });

        wrapperControlCodeInput4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    wrapperControlCodeInput4.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad_active));
                    ((TextView) wrapperControlCodeInput4.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.white));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    wrapperControlCodeInput4.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput4.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    performNumpadAction(NUMPAD_4, 4);
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    wrapperControlCodeInput4.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput4.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    return true;
                }

                return false;
            }
        });

        wrapperControlCodeInput5.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    wrapperControlCodeInput5.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad_active));
                    ((TextView) wrapperControlCodeInput5.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.white));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    wrapperControlCodeInput5.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput5.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    performNumpadAction(NUMPAD_5, 5);
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    wrapperControlCodeInput5.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput5.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    return true;
                }

                return false;
            }
        });

        wrapperControlCodeInput6.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    wrapperControlCodeInput6.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad_active));
                    ((TextView) wrapperControlCodeInput6.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.white));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    wrapperControlCodeInput6.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput6.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    performNumpadAction(NUMPAD_6, 6);
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    wrapperControlCodeInput6.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput6.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    return true;
                }

                return false;
            }
        });

        wrapperControlCodeInput7.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    wrapperControlCodeInput7.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad_active));
                    ((TextView) wrapperControlCodeInput7.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.white));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    wrapperControlCodeInput7.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput7.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    performNumpadAction(NUMPAD_7, 7);
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    wrapperControlCodeInput7.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput7.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    return true;
                }

                return false;
            }
        });

        wrapperControlCodeInput8.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    wrapperControlCodeInput8.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad_active));
                    ((TextView) wrapperControlCodeInput8.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.white));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    wrapperControlCodeInput8.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput8.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    performNumpadAction(NUMPAD_8, 8);
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    wrapperControlCodeInput8.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput8.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    return true;
                }

                return false;
            }
        });

        wrapperControlCodeInput9.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    wrapperControlCodeInput9.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad_active));
                    ((TextView) wrapperControlCodeInput9.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.white));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    wrapperControlCodeInput9.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput9.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    performNumpadAction(NUMPAD_9, 9);
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    wrapperControlCodeInput9.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput9.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    return true;
                }

                return false;
            }
        });

        // Key 0 follows the same pattern. String.valueOf turns its digit into the character "0",
        // so a code may begin with zeros and is kept as text, not as a number.
        wrapperControlCodeInput0.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    wrapperControlCodeInput0.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad_active));
                    ((TextView) wrapperControlCodeInput0.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.white));
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    wrapperControlCodeInput0.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput0.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    performNumpadAction(NUMPAD_0, 0);
                    return true;

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

                    wrapperControlCodeInput0.setBackground(ContextCompat.getDrawable(ControlCodeActivity.this, R.drawable.background_numpad));
                    ((TextView) wrapperControlCodeInput0.getChildAt(0)).setTextColor(ContextCompat.getColor(ControlCodeActivity.this, R.color.tabs_red));

                    return true;
                }

                return false;
            }
        });
        // Backspace and Done get no pressed styling and act only on ACTION_UP. Returning false on
        // ACTION_DOWN leaves that event to the view's own touch handling. This listener therefore
        // sees ACTION_UP only if that handling claims the gesture, as a clickable view does.
        wrapperControlCodeInputBackspace.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    performNumpadAction(NUMPAD_BACKSPACE, null);
                    return true;
                }

                return false;
            }
        });
        // While updateDoneButton keeps this wrapper disabled, the framework does not call its
        // OnTouchListener, because View dispatches to it only while enabled. Done can therefore
        // fire only with a full five-digit code.
        wrapperControlCodeInputDone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    performNumpadAction(NUMPAD_DONE, null);
                    return true;
                }

                return false;
            }
        });

    }

    /**
     * Single dispatcher for all twelve keys. The digit and backspace branches change controlCode
     * and its display slot together and then refresh Done, so the string and the visible slots
     * stay in step. The number is read only in the digit branch.
     */
    private void performNumpadAction(String numpadAction, Integer number) {

        switch (numpadAction) {

            case NUMPAD_1:
            case NUMPAD_2:
            case NUMPAD_3:
            case NUMPAD_4:
            case NUMPAD_5:
            case NUMPAD_6:
            case NUMPAD_7:
            case NUMPAD_8:
            case NUMPAD_9:
            case NUMPAD_0:
                // Digits past the cap are dropped silently, and GeneralUtils.shakeItBaby is not
                // called. Example: "1234" plus 7 gives "12347"; pressing 8 after that leaves
                // "12347" unchanged.
                if (controlCode.length() < CONTROL_CODE_MAX_LENGTH) {

                    buildControlCode(String.valueOf(number));
                    GeneralUtils.shakeItBaby(ControlCodeActivity.this);

                }

                // Runs even when the digit was dropped, so Done stays enabled while the code holds
                // five digits.
                updateDoneButton();
                break;

            case NUMPAD_BACKSPACE:
                // On an empty code, backspace does nothing, not even the shakeItBaby call.
                if (controlCode.length() > 0) {

                    // The last digit sits at index length minus one. For "12347", slot 4 is
                    // cleared on screen and the string becomes "1234". The updateDoneButton call
                    // below then disables Done again.
                    int stringIndex = controlCode.length() -1;

                    ((TextView) wrapperControlCodeRepresentation.getChildAt(stringIndex)).setText("");
                    controlCode = controlCode.substring(0, stringIndex);
                    GeneralUtils.shakeItBaby(ControlCodeActivity.this);

                }

                updateDoneButton();
                break;

            // Reached only from the Done listener, which runs only while Done is enabled, so
            // controlCode has exactly five digits here.
            case NUMPAD_DONE:
                GeneralUtils.shakeItBaby(ControlCodeActivity.this);

                // Sends the ticket id and the code as extras to FallbackAztecActivity. This
                // activity is not finished, so coming back from there shows the same code still
                // entered.
                Intent aztecFallbackIntent = new Intent(ControlCodeActivity.this, FallbackAztecActivity.class);
                aztecFallbackIntent.putExtra("ticket_id", ticketId);
                aztecFallbackIntent.putExtra(CONTROL_CODE, controlCode);
                startActivity(aztecFallbackIntent);
                break;
        }

    }

    /**
     * Writes the digit into the slot at the current length before appending it, so slot i always
     * shows character i of controlCode. Example: with "12", the digit 3 goes into slot 2 and the
     * code becomes "123". The caller must keep the length below CONTROL_CODE_MAX_LENGTH, and a
     * TextView must exist at that index or the cast and setText fail.
     */
    private void buildControlCode(String clickedCharacter) {

        int stringIndex = controlCode.length();

        ((TextView) wrapperControlCodeRepresentation.getChildAt(stringIndex)).setText(clickedCharacter);
        controlCode = controlCode + clickedCharacter;

    }

    /**
     * Links Done's enabled state and icon tint to the code length. Exactly CONTROL_CODE_MAX_LENGTH
     * digits enables it with the red tint; any shorter length disables it with gray. SRC_IN
     * recolors the icon's opaque pixels and keeps its shape, so both states show the same icon in
     * a different color.
     */
    private void updateDoneButton() {

        if (controlCode.length() == CONTROL_CODE_MAX_LENGTH) {

            wrapperControlCodeInputDone.setEnabled(true);
            ((ImageView) wrapperControlCodeInputDone.getChildAt(0)).setColorFilter(ContextCompat.getColor(this, R.color.tabs_red), PorterDuff.Mode.SRC_IN);

        } else {

            wrapperControlCodeInputDone.setEnabled(false);
            ((ImageView) wrapperControlCodeInputDone.getChildAt(0)).setColorFilter(ContextCompat.getColor(this, R.color.gray), PorterDuff.Mode.SRC_IN);

        }
    }

}
