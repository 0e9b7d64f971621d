/*
 * Draws a single line of text in a shared asset typeface as a black outline, filled with a solid
 * colour or a two-colour vertical gradient, and placed inside its bounds by a packed gravity
 * value. setText stores the text and per-character widths, onMeasure sizes the view from the
 * outline paint, and onLayout turns gravity into the centre x and top y that draw uses.
 * setEditable adds an invisible EditText to the same parent and mirrors its text back through
 * setText. It also starts a blinking Cursor that draws the caret and selection from the EditText's
 * selection and the stored widths. setNonEditable undoes all of this.
 */
package com.jaldavel.solitaire;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telrilor.solitairetech.free.R;

import common.Log;

/**
 * Label that draws outlined text with an optional vertical gradient fill.  It can be edited in place
 * through a hidden EditText, with the cursor and selection drawn by this view.
 */
public class TextViewEx extends View
{
    private static final String TAG = "TextViewEx";

    /**
     * Loaded once from assets by the first instance, then shared by both paints of every instance
     * and by the editing EditText.
     */
    static Typeface typeface;
    /**
     * Horizontal alignment sits in the low two bits and vertical alignment in the next two, so
     * gravity 10 (GRAVITY_CENTER | GRAVITY_VERT_CENTER) centres both ways.
     */
    private static final int GRAVITY_LEFT = 0;
    private static final int GRAVITY_RIGHT = 1;
    private static final int GRAVITY_MASK_HORZ = 3;
    private static final int GRAVITY_CENTER = 2;

    private static final int GRAVITY_VERT_TOP = 0;
    private static final int GRAVITY_VERT_BOTTOM = 4;
    private static final int GRAVITY_VERT_CENTER = 8;
    private static final int GRAVITY_MASK_VERT = 12;

    protected int gravity;
    /**
     * Width of each character of text as measured by strokePaint; setText rebuilds it and Cursor
     * reads it to place the caret.
     */
    protected float[] charWidths;
    /**
     * x is the horizontal centre of the text, since both paints align CENTER, and y is the top of
     * the text box; onLayout sets both relative to this view.
     */
    protected float x, y, textWidth, textHeight, textSize;
    /**
     * colorStateList1 is the fill colour or the gradient's top colour; colorStateList2, when
     * present, is the gradient's bottom colour.
     */
    ColorStateList colorStateList1, colorStateList2;
    private Cursor cursor;

    /**
     * Relevant for handling in-place editing.
     */
    private EditText editText;

    protected String text;
    /**
     * Outline width in pixels; half of it lies outside the glyphs, so onMeasure adds it to the
     * measured width.
     */
    protected int strokeWidth = 10;
    /**
     * strokePaint draws the black outline first and textPaint fills over it.
     */
    Paint strokePaint = new Paint(), textPaint = new Paint();

    public TextViewEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        gravity = GRAVITY_LEFT | GRAVITY_VERT_TOP;
        TypedArray a = context
                .obtainStyledAttributes(attrs, R.styleable.TextViewEx);
        // textSize defaults to 24 px.
        text = a.getString(R.styleable.TextViewEx_text);
        textSize = a.getDimension(R.styleable.TextViewEx_textSize, 24);
        gravity = a.getInteger(R.styleable.TextViewEx_gravity, gravity);

        // Prepare colors for the PaintDraw
        colorStateList1 = a.getColorStateList(R.styleable.TextViewEx_textColor);
        // Without a textColor attribute, the fill is opaque white in every state.
        if (colorStateList1 == null)
            colorStateList1 = ColorStateList.valueOf(0xFFFFFFFF);
        colorStateList2 = a.getColorStateList(R.styleable.TextViewEx_textColor2);
        a.recycle();

        // Prepare fonts for the PaintStroke (only 1)
        if (typeface == null)
            typeface = Typeface.createFromAsset(context.getAssets(), "impact.ttf");
        strokePaint.setTypeface(typeface);
        strokePaint.setColor(0xFF000000);
        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTextSize(textSize);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth );
        strokePaint.setAntiAlias(true);

        // Prepare fonts for the PaintDraw (only 1)
        textPaint.setTypeface(typeface);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        // A missing text attribute gives "", and the caret's character widths are ready.
        setText(text);
    }

    public void setText(CharSequence s)
    {
        // null becomes the empty string, so measuring, drawing and the width array never see null.
        text = s == null ? "" : s.toString();
        requestLayout();
        invalidate();
        
        // Widths are measured with strokePaint, which shares textPaint's typeface and size, so
        // they match the drawn glyphs.
        charWidths = new float[text.length()];
        strokePaint.getTextWidths(text, charWidths);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // textWidth adds the full stroke width to the glyph width, so text measuring 100 px gives
        // 110 px with the default stroke of 10; textHeight spans ascent to descent.
        textWidth = strokePaint.measureText(text) + strokeWidth;
        textHeight = strokePaint.descent() - strokePaint.ascent();
        
        float width = MeasureSpec.getSize(widthMeasureSpec);

        // EXACTLY keeps the offered size, AT_MOST shrinks to the text if the text is smaller, and
        // UNSPECIFIED uses the text size; the height below is chosen the same way.
        switch (MeasureSpec.getMode(widthMeasureSpec))
        {
        case MeasureSpec.EXACTLY:
            break;
        case MeasureSpec.AT_MOST:
            width = Math.min(textWidth, width);
            break;
        case MeasureSpec.UNSPECIFIED:
            width = textWidth;
            break;
        }

        float height = MeasureSpec.getSize(heightMeasureSpec);

        switch (MeasureSpec.getMode(heightMeasureSpec))
        {
        case MeasureSpec.EXACTLY:
            break;
        case MeasureSpec.AT_MOST:
            height = Math.min(textHeight, height);
            break;
        case MeasureSpec.UNSPECIFIED:
            height = textHeight;
            break;
        }

        // Fractions are truncated, so a textWidth of 110.7 gives 110.
        setMeasuredDimension((int) width, (int) height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom)
    {
        // The text is drawn centred on x, so LEFT puts x half the text width in from the left edge
        // and RIGHT puts it the same distance in from the right edge. For a 200 px wide view and
        // 110 px of text, RIGHT gives x = 145.
        switch (gravity & GRAVITY_MASK_HORZ)
        {
        case GRAVITY_LEFT:
            x = textWidth / 2;
            break;

        case GRAVITY_CENTER:
            x = (right - left) / 2;
            break;

        case GRAVITY_RIGHT:
            x = right - left - textWidth / 2;
            break;
        }

        // y is the top of the text box, and draw adds the baseline offset. A gravity whose bits
        // match none of the cases leaves the previous x or y.
        switch (gravity & GRAVITY_MASK_VERT)
        {
        case GRAVITY_VERT_TOP:
            y = 0;
            break;

        case GRAVITY_VERT_BOTTOM:
            y = bottom - top - textHeight;
            break;

        case GRAVITY_VERT_CENTER:
            y = (bottom - top - textHeight) / 2;
            break;
        }
    }

    public int getBaseline()
    {
        // ascent is negative, so this is the distance from the top of the text box to the
        // baseline, rounded to the nearest pixel: an ascent of -22.3 gives 22.
        return (int) (0.5f - strokePaint.ascent());
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        // OUTLINED TEXT EXAMPLE
        // Draw FG on top of BG.
        // x, y are from onLayout
        canvas.drawText(text, x, y + getBaseline(), strokePaint);

        // Colours follow the current drawable state, falling back to -1 when a state list has no
        // match.
        int textColor1 = colorStateList1.getColorForState(getDrawableState(), -1);
        int textColor2;
        if (colorStateList2 == null)
            textColor2 = textColor1;
        else
            textColor2 = colorStateList2.getColorForState(getDrawableState(), -1);
        // Equal colours give a plain fill, and the shader is cleared so an earlier gradient does
        // not linger. Otherwise a new gradient runs from textColor1 at y to textColor2 one text
        // size lower, clamped beyond that range.
        if (textColor1 == textColor2)
        {
            textPaint.setColor(textColor1);
            textPaint.setShader(null);
        } 
        else
            textPaint.setShader(new LinearGradient(0, y, 0, y + textPaint.getTextSize(), new int[]
            { textColor1, textColor2 }, new float[]
            { 0, 1 }, Shader.TileMode.CLAMP));

        // We draw the new FG on top
        canvas.drawText(text, x, y + getBaseline(), textPaint);

        // The cursor exists only while the view is editable, and it is drawn last so it lies over
        // the fill.
        if (cursor != null)
            cursor.draw(canvas);
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        // Reattaching restarts the blink that onDetachedFromWindow cancelled, so no blink
        // callbacks run while the view is detached.
        if (cursor != null)
            cursor.enable(true);        
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (cursor != null)
            cursor.enable(false);
    }
    
    public boolean isEditable()
    {
        // Editable state is tied to the EditText, which setEditable creates and setNonEditable
        // removes.
        return editText != null;
    }

    public void setNonEditable()
    {
        if (cursor != null)
        {
            // Stopping the blink before dropping the cursor cancels its pending repost on the
            // handler.
            cursor.enable(false);
            cursor = null;
        }
        if (editText != null)
        {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the EditText leaves its parent, while it still has a
            // window token.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            ((ViewGroup) editText.getParent()).removeView(editText);
            editText = null;
        }
    }
    
    public void setEditable(TextView.OnEditorActionListener onEditorActionListener)
    {
        // Constructing the Cursor starts the blink at once, with the caret on.
        cursor = new Cursor();
        
        // Invisible EditText placed over this view; it only receives input.
        editText = new EditText(getContext()) {
            // Drawing nothing keeps the EditText invisible, background included, while it still
            // takes focus and key input; this view draws the text and caret instead.
            @Override
            public void draw(Canvas canvas)
            {
                
            }
            
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                
                // Allow for insets
                setMeasuredDimension(getMeasuredWidth() + 16, getMeasuredHeight());
            }
            
            @Override
            protected void onDetachedFromWindow()
            {
                Log.d(TAG, "EditText detached!");
                super.onDetachedFromWindow();
            }
            
            @Override
            protected void onAttachedToWindow()
            {
                Log.d(TAG, "EditText attached!");
                super.onAttachedToWindow();
            }
        };
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE);
        editText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setSingleLine();
        // Because all text is selected on focus, the first keystroke replaces the current text.
        editText.setSelectAllOnFocus(true);
        editText.setGravity(Gravity.CENTER_VERTICAL);
        editText.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        editText.setTypeface(typeface);
        editText.setBackgroundDrawable(null);
        editText.setBackgroundColor(0xFFFF0000);
        // setTextSize takes scaled pixels, so the pixel size is divided by the density. For
        // example, 48 px on a 320 dpi screen gives 24, which is 48 px again at the default font
        // scale.
        float density = getResources().getDisplayMetrics().densityDpi / 160.0f;
        editText.setTextSize(textSize / density);
        editText.setText(text);
        // Input is limited to 40 characters.
        final int MAX_PLAYER_NAME_LENGTH = 40;
        InputFilter[] filters = {
                new LengthFilter(MAX_PLAYER_NAME_LENGTH)
        };
        editText.setFilters(filters);
        editText.setOnEditorActionListener(onEditorActionListener);

        // Mirror edits into this view immediately
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
                // Each change re-measures this view and rebuilds charWidths, so the caret position
                // stays in step with the text.
                TextViewEx.this.setText(s.toString());
            }
        });
        editText.requestFocus();

        // The keyboard request is posted 50 ms after focus is requested.
        cursor.handler.postDelayed(new Runnable(){
            public void run()
            {
                InputMethodManager imm = 
                    (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);                
            }}
       , 50);
        
        // The EditText joins this view's parent with the same layout params, so it is laid out in
        // this view's slot; the parent must be a ViewGroup.
        ViewGroup parent = (ViewGroup) getParent();
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        parent.addView(editText, layoutParams);
    }

    /**
     * Blinks the caret through redraws of this view, and draws the selection highlight and caret
     * from the EditText's selection, using charWidths for positions.
     */
    private class Cursor implements Runnable
    {
        /**
         * Also carries the delayed keyboard request from setEditable.
         */
        private Handler handler = new Handler();
        private boolean cursorOn;
        private Rect rectCursor = new Rect();
        private Paint paintCursor = new Paint();

        public Cursor()
        {
            run();
        }
        
        @Override
        public void run(){
                // Turn cursor on or off every 500 ms
                cursorOn = !cursorOn;
                // Each toggle forces a redraw so that draw picks up the new state.
                invalidate();
                handler.postDelayed(this, 500);
        }
        
        public void draw(Canvas canvas)
        {
            rectCursor.top = (int) y;
            rectCursor.bottom = (int) (y + textHeight);
            
            // Work out the cursor bounds
            int d = 0;
            // The EditText's text is mirrored into text, so its selection indices index
            // charWidths; the loops below also stop at the array's length.
            int s = editText.getSelectionStart();
            int e = editText.getSelectionEnd();
            // The glyphs span textWidth less the stroke added in onMeasure.
            float x1 = x - (textWidth - strokeWidth) / 2;
            // Advance to the start of the selection
            while (s > 0 && d < s && d < charWidths.length)
                x1 += charWidths[d++];
            // With LEFT gravity, text "AB" with widths 12 and 14 gives textWidth 36 and x 18, so
            // x1 starts at 5; a selection of 0 to 2 sets left to 5 and right to 31.
            rectCursor.left = (int) x1;
            // Move the cursor right to end of last selected character
            while (e > 0 && d < e && d < charWidths.length)
                x1 += charWidths[d++];
            rectCursor.right = (int) x1;
            // If s != e then we're showing the selection.  Paint that!
            if (s != e)
            {
                // The translucent highlight is drawn first, then the paint returns to opaque black
                // for the caret.
                paintCursor.setColor(0x6000007F);
                canvas.drawRect(rectCursor, paintCursor);
                paintCursor.setColor(0xFF000000);
            }
            if (cursorOn)
            {
                // The caret is an 8 px bar starting at the end of the selection, so with a
                // selection it sits after the last selected character.
                rectCursor.left = rectCursor.right;
                rectCursor.right += 8;
                canvas.drawRect(rectCursor, paintCursor);
            }
        }

        public void enable(boolean on)
        {
            // cancel any current posts, and if on is true then
            // post a new one!
            Log.d(TAG, "cursor enable " + on);
            // Clearing first prevents two blink chains from running at once; enabling calls run
            // immediately, which also flips the caret state.
            handler.removeCallbacks(this);
            if (on)
                run();
        }
    }

}
