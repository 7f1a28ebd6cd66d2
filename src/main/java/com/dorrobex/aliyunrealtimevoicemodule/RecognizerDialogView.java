/*
 * Draws a volume meter of eight vertical, round-capped bars, each with its own gradient colours
 * and alpha. The host pushes one volume at a time through setmLineLength, which makes that value
 * the first bar and moves the older ones one slot along. stop resets every bar to the minimum
 * height. Colours and alphas come from JSON arrays indexed by bar position, with defaults used for
 * entries that are missing or unreadable. The view always measures itself as 240 by 132 pixels,
 * and the orientation decides whether the first bar sits near the left or the right edge.
 */
package com.dorrobex.aliyunrealtimevoicemodule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.uzmap.pkg.uzcore.UZCoreUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音听写弹窗View
 */
public class RecognizerDialogView extends View {

    //gradientColors 元素格式{"top":"#ffff","bottom":"#ff4400"}
    public  String getGradientColors(int index,boolean isTop) {
        // When gradientColors is null, or the entry at index is missing or not an object, the
        // lookup throws. The catch then returns the default colour.
        String defaultColor_top = LINE_COLOR_TOP;
        String defaultColor_bottom = LINE_COLOR_BOTTOM;
        String result;
        try {
            JSONObject gradientColor_obj = gradientColors.optJSONObject(index);
            if (isTop){
                result = gradientColor_obj.optString("top",defaultColor_top);
            }else {
                result = gradientColor_obj.optString("bottom",defaultColor_bottom);
            }

        } catch (Exception e) {
            if (isTop){
                result = defaultColor_top;
            }else {
                result = defaultColor_bottom;
            }
        }

        return result;
    }

    public  void setGradientColors(JSONArray gradientColors) {
        this.gradientColors = gradientColors;
    }
    /**
     * Stays null until setGradientColors is called, and in that case every bar uses the default
     * colours.
     */
    private JSONArray gradientColors;

    //透明度,默认为{1,1,1,1,1,1,1,1}
    private double[] alphas = new double[]{1, 1, 1, 1, 1, 1, 1, 1};

    /**
     * 线条最小高度
     */
    public static final float LINE_MIN_HEIGHT = 10.0f;

    /**
     * 线条最大高度
     */
    public static final float LINE_MAX_HEIGHT = 120.0f;


    /**
     * 线条数
     */
    public static final int LINE_NUMBERS = 8;

    /**
     * 线条颜色 渐变起始颜色
     */
    public static final String LINE_COLOR_TOP = "#5f42c8";

    /**
     * 线条颜色 渐变终止颜色
     */
    public static final String LINE_COLOR_BOTTOM = "#ff4e00";
    /**
     * 渐变变化位置
     */
    public static final float LINE_COLOR_SHADER_POSITION = 0.3f;

    /**
     * 线条宽度
     */
    public static final float LINE_WIDTH = 12;

    /**
     * 线条渲染对象
     */
    private Paint mPaint = new Paint();
    /**
     * Only RIGHT_LEFT is tested in onDraw; any other value lays the bars out from the left.
     */
    private GradientDrawable.Orientation mOrientation = GradientDrawable.Orientation.RIGHT_LEFT;

    // 每个线条的高度
    private float[] mLineLength = new float[]{LINE_MIN_HEIGHT, LINE_MIN_HEIGHT, LINE_MIN_HEIGHT, LINE_MIN_HEIGHT, LINE_MIN_HEIGHT, LINE_MIN_HEIGHT, LINE_MIN_HEIGHT, LINE_MIN_HEIGHT};

    public RecognizerDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setAntiAlias(true);
        mPaint.setTextSize(100f);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(LINE_WIDTH);
    }

    public double[]  getAlphas() {
        return alphas;
    }

    /**
     * Reads only the first eight entries. A missing or non-numeric entry keeps the value already
     * stored. onDraw multiplies each value by 255, so values are expected to be in the range 0 to
     * 1.
     */
    public void setAlphas(JSONArray alphas_array) {

        if (alphas_array != null) {
            for (int i = 0; i < alphas.length; i++) {
                try {
                    alphas[i] = alphas_array.getDouble(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public GradientDrawable.Orientation getmOrientation() {
        return mOrientation;
    }

    public void setmOrientation(GradientDrawable.Orientation mOrientation) {
        this.mOrientation = mOrientation;
    }

    public float[] getmLineLength() {
        return mLineLength;
    }

    public void setmLineLength(float volume) {
        // The bar height is volume × 110 / 30 + 10. A volume of 0 gives 10, 15 gives 65, and 30
        // gives 120, which is LINE_MAX_HEIGHT.
        float line = volume * 110.0F / 30.0F + LINE_MIN_HEIGHT;
        // The bars shift toward the end and the last value is dropped, so index 0 always holds the
        // newest volume.
        for (int i = mLineLength.length - 1; i > 0; i--) {
            mLineLength[i] = mLineLength[i - 1];
        }
        mLineLength[0] = line;
        invalidate(); // 刷新视图

    }

    public void stop() {
        for (int i = 0; i < LINE_NUMBERS; i++) {
            mLineLength[i] = LINE_MIN_HEIGHT;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The requested specs are ignored. The height 132 equals LINE_MAX_HEIGHT plus LINE_WIDTH,
        // which leaves room for the round caps of the tallest bar.
        setMeasuredDimension(240, (120 + 12));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //线条起始位置 X 起始
        for (int i = 0; i < LINE_NUMBERS; i++) {
            // 开始渐变位置x, y
            // 结束渐变位置x, y
            // 渐变起止颜色
            Shader shader = new LinearGradient(0, 0, 100,
                    100, UZCoreUtil.parseColor(getGradientColors(i,true)), UZCoreUtil.parseColor(getGradientColors(i,false)), Shader.TileMode.CLAMP);
            // The gradient runs over fixed view coordinates from (0,0) to (100,100). Beyond that
            // diagonal, CLAMP holds the end colour.
            mPaint.setShader(shader);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // The alpha is applied after the shader and scales it. For example, 0.5 becomes 127.
            int alpha = (int) (alphas[i] * 255);
            this.mPaint.setAlpha(alpha);
            // The offsets are 36 to 204 in steps of 24. With RIGHT_LEFT and a width of 240, bar 0
            // sits at x 204 and bar 7 at x 36.
            int startOffsetX = (i * 2 + 3) * 12;
            float lineStartX = startOffsetX;
            if (mOrientation == GradientDrawable.Orientation.RIGHT_LEFT) {
                lineStartX = getWidth() - startOffsetX;
            }
            baseCenterPointDrawLine(lineStartX, this.getHeight() / 2.0f, mLineLength[i], canvas);
        }
    }

    /**
     * 绘制线条方法
     *
     * @param startX  XY轴起始位置
     * @param startY  XY轴起始位置
     * @param length  线条长度(基于半径得到)
     * @param canvas
     */
    private void baseCenterPointDrawLine(final float startX, final float startY, float length, Canvas canvas) {
        // The line is centered on startY, half of its length on each side.
        float half = length / 2;
        // With the 132-pixel height the centre is 66, so a 120-pixel bar spans 6 to 126, and its
        // round caps reach the edges.
        canvas.drawLine(startX, startY - half, startX, startY + half, mPaint);

    }
}
