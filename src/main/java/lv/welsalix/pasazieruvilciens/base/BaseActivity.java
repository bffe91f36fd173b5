package lv.welsalix.pasazieruvilciens.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of every activity of the app.
 */
public class BaseActivity extends AppCompatActivity {
}
