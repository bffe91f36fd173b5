/*
 * Draws a vertical timetable of a route's stops as a custom view. setRoutesData stores the Route
 * array and asks for a redraw and a new layout. onMeasure then sizes the view from the stop count
 * through calculateHeight, and onDraw paints one row per stop on a column placed a third of the
 * screen width from the left. Each row is either a zone marker or a station, with a time on the
 * left, a title on the right and a line down to the next row. Every constructor runs init, which
 * sets up the paints and pixel sizes once; drawing then reuses them and restyles them row by row.
 */
package lv.welsalix.pasazieruvilciens.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import lv.welsalix.pasazieruvilciens.R;
import lv.welsalix.pasazieruvilciens.app.App;
import lv.welsalix.pasazieruvilciens.database.Zone;
import lv.welsalix.pasazieruvilciens.objects.Route;
import lv.welsalix.pasazieruvilciens.util.Device;
import lv.welsalix.pasazieruvilciens.util.VisUtil;

public class StationsTable extends View {

    /**
     * Stops in top-to-bottom order. It is null until setRoutesData is called, and while it is null
     * onDraw draws nothing but a log line.
     */
    private Route[] stops;
    /**
     * Row currently being drawn; only onDraw writes it, once per loop pass.
     */
    private Route singleStop;
    private Paint backgroundPaint = new Paint();
    private Paint blackPaint = new Paint();
    /**
     * Gray paint for stops and segments outside the route. The draw loop changes its stroke width,
     * text size, alignment and typeface, so each use first sets the ones it needs.
     */
    private Paint stationPaintDim = new Paint();
    /**
     * Takes the current stop's color once per row, before it is used for that row's line, circle,
     * zone label and time.
     */
    private Paint changingPaint = new Paint();
    private Paint whitePaint = new Paint();
    private Paint busPaint = new Paint();
    private static final String TYPE_ZONE = "zone";
    private static final String TYPE_STOP = "stop";
    /**
     * Color of the zone named A in the app database, or a built-in fallback; rows marked nozone
     * are drawn in this color instead of their own.
     */
    private int zoneAcolor;
    private int size10;
    private int size15;
    private int size20;
    private int size25;
    private int size30;
    private int size4;
    private int size6;
    private int text16;
    private int text14;
    private int text12;
    /**
     * Row spacing factor: rows are size20 * 2.5 pixels apart, e.g. 50 px when size20 is 20 px.
     */
    private static final double lineMultiplier = 2.5;
    private Context ctx;
    private Bitmap busStopNormal;
    private Bitmap busStopGray;

    public StationsTable(Context context) {
        super(context);
        ctx = context;
        init();
    }

    public StationsTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        init();
    }

    public StationsTable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        init();
    }

    public StationsTable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ctx = context;
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width constraint the view asks for the full screen width, and its height follows
        // the number of stops.
        int suggestedMinimumWidth = Device.getScreenWidth();
        int suggestedMinimumHeight = calculateHeight();

        int width;
        int height;

        //Measure Width
        int widthMode =  MeasureSpec.getMode(widthMeasureSpec);
        int widthSize =  MeasureSpec.getSize(widthMeasureSpec);

        //Measure Height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize =  MeasureSpec.getSize(heightMeasureSpec);

        //Calculate width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(suggestedMinimumWidth, widthSize);
        } else {
            //Be whatever you want
            width = suggestedMinimumWidth;
        }

        //Calculate height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(suggestedMinimumHeight, heightSize);
        } else {
            //Be whatever you want
            height = suggestedMinimumHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    /**
     * Follows the vertical steps of onDraw: size30 for the header, size30 * 2 before the first
     * row, one spacing per gap between rows and size30 * 2 below the last row. With size20 = 20
     * and size30 = 30, five stops give 90 + (int)(4 * 20 * 2.5) + 60 = 350 px, and null stops give
     * 150 px. The sizes come from init, which the constructors run before any measuring.
     */
    private int calculateHeight() {
        int endHeight = size30 * 3;
        if (stops != null){
            // The cast truncates the total once, while onDraw truncates each step; with size20 =
            // 21, four gaps give 210 here and 4 * 52 = 208 in onDraw.
            int height = (int)((stops.length - 1) * size20 * lineMultiplier);
            endHeight += height;
        }
        endHeight += size30 * 2; //how much to the end

        return endHeight;
    }

    /**
     * Both calls are needed: invalidate repaints the rows, and requestLayout makes onMeasure run
     * again because the height depends on stops.length.
     */
    public void setRoutesData(Route[] stops) {
        this.stops = stops;
        invalidate();
        requestLayout();
    }

    private void init() {

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        backgroundPaint.setColor(ContextCompat.getColor(ctx, R.color.result_icon_bg));
        blackPaint.setColor(ContextCompat.getColor(ctx, R.color.colorPrimaryDark));
        stationPaintDim.setColor(ContextCompat.getColor(ctx, R.color.detail_dim_station));
        whitePaint.setColor(ContextCompat.getColor(ctx, R.color.white));
        busPaint.setColor(ContextCompat.getColor(ctx, R.color.pv_brown));

        whitePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        backgroundPaint.setAntiAlias(true);
        blackPaint.setAntiAlias(true);
        stationPaintDim.setAntiAlias(true);
        whitePaint.setAntiAlias(true);
        changingPaint.setAntiAlias(true);
        busPaint.setAntiAlias(true);

        // Dimensions are read as whole pixels for the current density, so all geometry below is in
        // pixels.
        size10 = ctx.getResources().getDimensionPixelSize(R.dimen.size10);
        size20 = ctx.getResources().getDimensionPixelSize(R.dimen.size20);
        size25 = ctx.getResources().getDimensionPixelSize(R.dimen.size25);
        size30 = ctx.getResources().getDimensionPixelSize(R.dimen.size30);
        size4 = ctx.getResources().getDimensionPixelSize(R.dimen.size4);
        size6 = ctx.getResources().getDimensionPixelSize(R.dimen.size6);
        size15 = ctx.getResources().getDimensionPixelSize(R.dimen.size15);
        text16 = ctx.getResources().getDimensionPixelSize(R.dimen.text16);
        text14 = ctx.getResources().getDimensionPixelSize(R.dimen.text14);
        text12 = ctx.getResources().getDimensionPixelSize(R.dimen.text12);

        Resources res = getResources();
        // The bus icons are decoded once here and later drawn centered on the stop column for bus
        // rows.
        busStopNormal = BitmapFactory.decodeResource(res, R.drawable.ic_bus_table_normal_3);
        busStopGray = BitmapFactory.decodeResource(res, R.drawable.ic_bus_table_gray_3);

        App app = (App) ctx.getApplicationContext();
        // Takes the first Zone whose name equals "A"; a '#' is prefixed to its color before
        // hex2Rgb parses it.
        Zone zone = app.getDatabase().where(Zone.class).equalTo("name", "A").findFirst();

        if (zone != null) {
            zoneAcolor = VisUtil.hex2Rgb("#" + zone.getColor());
        } else {
            // Used when no zone A row exists, so nozone stops still get a color.
            zoneAcolor = VisUtil.hex2Rgb("#c3141d");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (stops != null) {

            // Fills the whole view with the background color on every draw.
            canvas.drawColor(backgroundPaint.getColor());

            // Times are centered at x / 2 and titles start size30 to the right of x; on a 1080 px
            // screen x = 360 and times center at 180.
            int x = Device.getScreenWidth() / 3; // stop column position
            int y = 0;

            y += size30; // top padding

            blackPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            blackPaint.setTextAlign(Paint.Align.LEFT);
            stationPaintDim.setTextAlign(Paint.Align.LEFT);

            // Size and color are reset on every draw because in-route station titles switch
            // blackPaint to text14 and another color.
            blackPaint.setTextSize(text16);
            blackPaint.setColor(ContextCompat.getColor(ctx, R.color.colorPrimaryDark));

            canvas.drawText(ctx.getString(R.string.details_stops), size20, y, blackPaint);

            int line1Y;
            int line2Y;

            // The first row's center sits at size30 * 3, which matches calculateHeight.
            y += size30 * 2;

            for (int n=0; n<stops.length; n++) {

                singleStop = stops[n];

                int color = VisUtil.hex2Rgb("#" + singleStop.getColor());

                boolean nozone = singleStop.isNozone();

                if (nozone){
                    color = zoneAcolor;
                }

                // Used only to start the connecting line half of this value below the row center;
                // the drawn circles use their own radius choice below.
                int circleSize = getCircleSize(n);

                // The last row has no row below it, so it gets no connecting line.
                if (n != stops.length - 1) {

                    changingPaint.setColor(color);
                    changingPaint.setStrokeWidth(size4);
                    busPaint.setStrokeWidth(size4);
                    stationPaintDim.setStrokeWidth(size4);

                    // The segment is colored only when this stop and the next are both in the
                    // route; any other gap is drawn gray.
                    if (shouldDrawColorLine(n)) {

                        // The line is drawn before this row's marker, so the marker covers its
                        // upper end, and it reaches the next row's center, where that row's marker
                        // covers it. For a size 1 station with size15 = 15 and size20 = 20, it
                        // runs from y + 7 to y + 50.
                        line1Y = y + circleSize/2;
                        line2Y = (int)(y + size20 * lineMultiplier);

                        // Bus segments use busPaint even when the stop has its own color.
                        if (singleStop.isBusStop() || singleStop.isChangeToBus()){ // color line as bus
                            canvas.drawLine(x, line1Y, x, line2Y, busPaint);
                        }
                        else { // color line as train
                            canvas.drawLine(x, line1Y, x, line2Y, changingPaint);
                        }
                    } else {

                        line1Y = y + circleSize/2;
                        line2Y = (int)(y + size20 * lineMultiplier);

                        canvas.drawLine(x, line1Y, x, line2Y, stationPaintDim);
                    }
                }

                // A zone row draws a size20 circle with the title as its letter. A nozone zone row
                // draws no circle, letter or label, so only the line passes through it.
                if (singleStop.getType().equals(TYPE_ZONE)){

                    if (!nozone){ // draw circle if has zone
                        canvas.drawCircle(x, y, size20, singleStop.isInRoute() ? changingPaint : stationPaintDim);
                    }
                    whitePaint.setTextSize(text14);
                    whitePaint.setTextAlign(Paint.Align.CENTER);

                    if (!nozone){ // draw zone letter if has
                        // Adding a third of the text size lowers the baseline so the text sits
                        // about centered on the row; with text14 = 42 px the baseline is at y +
                        // 14.
                        canvas.drawText(singleStop.getTitle(), x, y + whitePaint.getTextSize()/3, whitePaint);
                    }

                    changingPaint.setTextSize(text14);
                    changingPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    // Reset to left because an earlier station row's time drawing leaves both
                    // paints centered.
                    changingPaint.setTextAlign(Paint.Align.LEFT);
                    stationPaintDim.setTextAlign(Paint.Align.LEFT);

                    stationPaintDim.setTextSize(text14);
                    stationPaintDim.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                    if (!nozone){ // draw zone name if has zone
                        canvas.drawText(ctx.getString(R.string.details_zone), x + size30,
                                y + changingPaint.getTextSize()/3,
                                singleStop.isInRoute() ? changingPaint : stationPaintDim);
                    }
                }
                else { // draw station info

                    int circleRadius;

                    // Size codes 1 to 3 pick big, middle and small circles, and any other value
                    // uses size10. getCircleSize repeats this choice, so the two switches must
                    // change together.
                    switch (singleStop.getSize()){
                        case 1:
                            circleRadius = size15; // draw size big
                            break;
                        case 2:
                            circleRadius = size10; // draw size middle
                            break;
                        case 3:
                            circleRadius = size6; // draw size small
                            break;
                        default:
                            circleRadius = size10; // draw size standard
                    }

                    changingPaint.setColor(color);

                    // Bus rows show an icon instead of a circle, in color when in the route and
                    // gray otherwise. The icon's top-left corner is moved back by half its size so
                    // that it centers on (x, y).
                    if (singleStop.isChangeToBus() || singleStop.isBusStop()){

                        if (singleStop.isInRoute()) {

                            canvas.drawBitmap(busStopNormal,
                                    x - busStopNormal.getWidth()/2,
                                    y - busStopNormal.getHeight()/2,
                                    null);
                        }
                        else {
                            canvas.drawBitmap(busStopGray,
                                    x - busStopGray.getWidth()/2,
                                    y - busStopGray.getHeight()/2,
                                    null);
                        }
                    }
                    else { // draw circle and title
                        canvas.drawCircle(x, y, circleRadius, singleStop.isInRoute() ? changingPaint : stationPaintDim);
                    }

                    if (singleStop.isInRoute()){
                        blackPaint.setTextSize(text14);
                        // This color stays on blackPaint until the next onDraw resets it for the
                        // header.
                        blackPaint.setColor(ContextCompat.getColor(ctx, R.color.results_date_bg));
                        canvas.drawText(singleStop.getTitle(), x + size30, y + blackPaint.getTextSize()/3, blackPaint);
                    }
                    else {
                        stationPaintDim.setTextSize(text14);
                        stationPaintDim.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        // Set again because the previous row may have left this paint centered for
                        // its time.
                        stationPaintDim.setTextAlign(Paint.Align.LEFT);
                        canvas.drawText(singleStop.getTitle(), x + size30, y + stationPaintDim.getTextSize()/3, stationPaintDim);
                    }

                    // draw time

                    changingPaint.setTextAlign(Paint.Align.CENTER);
                    // The time uses the same paint choice as the circle: the stop's color when in
                    // the route, gray otherwise.
                    changingPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    changingPaint.setTextSize(text14);

                    stationPaintDim.setTextAlign(Paint.Align.CENTER);
                    stationPaintDim.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                    stationPaintDim.setTextSize(text14);

                    canvas.drawText(singleStop.getTime(), x/2, y + changingPaint.getTextSize()/3, singleStop.isInRoute() ? changingPaint : stationPaintDim);
                }

                // y moves forward only between rows, so after the loop it holds the last row's
                // center.
                if (n != stops.length - 1) {
                    y += (int)(size20 * lineMultiplier);
                }
            }

        }
        else {
            // Nothing is drawn, not even the background, until setRoutesData supplies a non-null
            // array.
            Log.d("StationsTable", "stops null");
        }
    }

    /**
     * Returning false tells the framework the drawing has no overlapping parts, so alpha can be
     * applied without an extra offscreen pass.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    /**
     * Gives the marker size used to place the line start: 0 for nozone zone rows, size20 for other
     * zone rows and for bus rows, and the station radius by size code otherwise.
     */
    private int getCircleSize(int n) {
        if (stops[n].getType().equals(TYPE_ZONE)) {

            if (stops[n].isNozone())
                return 0;
            else
                return size20;

        } else {

            if (stops[n].isChangeToBus() || stops[n].isBusStop())
                return size20;

            switch (stops[n].getSize()) {
                case 1:
                    return size15;
                case 2:
                    return size10;
                case 3:
                    return size6;
                default:
                    return size10;
            }
        }
    }

    /**
     * False for the last index, so the last stop never counts as having an in-route successor.
     */
    private boolean isNextInRoute(int n) {
        if (n + 1 < stops.length) { // choose next stop after n
            return stops[n + 1].isInRoute();
        }
        else return false;
    }

    private boolean isPrevInRoute(int n) {
        if (n > 0) {
            return stops[n - 1].isInRoute();
        }
        return false;
    }

    /**
     * True only when stop n and stop n + 1 are both in the route, which marks the gap between them
     * as a traveled segment.
     */
    private boolean shouldDrawColorLine(int n) {
        boolean nextInRoute = isNextInRoute(n);
        return stops[n].isInRoute() && nextInRoute;
    }
}
