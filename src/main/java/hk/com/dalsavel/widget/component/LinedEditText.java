package hk.com.dalsavel.widget.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import hk.com.dalsavel.widget.R;

/**
 * A note field ruled like paper: a line under each line of text.
 */
public class LinedEditText extends EditText {

   private final Paint mPaint = new Paint();

   public LinedEditText(Context context, AttributeSet attrs) {
      super(context, attrs);
      mPaint.setStyle(Paint.Style.STROKE);
      mPaint.setColor(getResources().getColor(R.color.detail_note_line_color));
   }

   @Override
   protected void onDraw(Canvas canvas) {
      // Rules the whole height, so empty space below the text is lined too.
      int lineHeight = getLineHeight();
      int lines = Math.max(getLineCount(), getHeight() / lineHeight);
      int baseline = getLineBounds(0, null);
      for (int i = 0; i < lines; i++) {
         int y = baseline + i * lineHeight + 1;
         canvas.drawLine(0, y, getWidth(), y, mPaint);
      }
      super.onDraw(canvas);
   }
}
