package com.hd.mdvr.sdsetup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

//Use when defined in xml.
class MyCustomView extends View {

    /**
     * The inflater needs these constructors; the two-argument one is used when the view is
     * declared in a layout.
     */
    public MyCustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCustomView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
  
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.i("WidthMeasureSpec", ""+widthMeasureSpec);
        Log.i("HeightMeasureSpec", ""+heightMeasureSpec);
        
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        Log.i("WidthMode", ""+widthMode);
        Log.i("HeightMode", ""+heightMode);
          
        // Default size is 10 dp on each side, which is kept under AT_MOST, without clamping to the
        // parent's limit, and under UNSPECIFIED.
        int width = (int)getDip(10);
        int height = (int)getDip(10);
          
        Log.i("Width", ""+width);
        Log.i("Height", ""+height);
  
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                //If parent explicitly specified a certain size for this view.
                //fill_parent, Size(number)
                width = MeasureSpec.getSize(widthMeasureSpec);
                break;
  
            case MeasureSpec.AT_MOST:
                //Parent cannot specify an exact size for the view. The view has its own size and the size cannot exceed this size.
                //wrap_content
                break;
  
            case MeasureSpec.UNSPECIFIED:
                //The view can be of any size.
                break;
        }
  
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
  
            case MeasureSpec.AT_MOST:
                break;
  
            case MeasureSpec.UNSPECIFIED:
                break;
        }
          
        // onMeasure must end with this call; it replaces the size set by super.onMeasure.
        setMeasuredDimension(width, height);
        Log.i("Width  Height", width+" "+height);
    }
    
    
    /**
     * Converts dp to pixels by screen density. For example, 10 dp at density 1.5 gives 15 px.
     */
    public float getDip(float input){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, input, getResources().getDisplayMetrics());
    }
    
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        Paint paint1 = new Paint();
        paint1.setColor(Color.rgb(0xff, 0x88, 0x00));
        Paint paint2 = new Paint();
        paint2.setColor(Color.WHITE);

        Rect rect = new Rect();
        rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        
        Log.i("RECT", "Left : "+rect.left);
        Log.i("RECT", "Right : "+rect.right);
        Log.i("RECT", "Top : "+rect.top);
        Log.i("RECT", "Bottom : "+rect.bottom);
       


    }
}
