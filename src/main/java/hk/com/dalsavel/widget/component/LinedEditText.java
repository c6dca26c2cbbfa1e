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
      // A rule under each line of text at its own baseline, whose height varies with the glyphs;
      // then the empty space below the text is lined at getLineHeight() steps.
      int baseline = 0;
      for (int i = 0; i < getLineCount(); i++) {
         baseline = getLineBounds(i, null);
         canvas.drawLine(0, baseline + 1, getWidth(), baseline + 1, mPaint);
      }
      for (int y = baseline + getLineHeight() + 1; y < getHeight(); y += getLineHeight()) {
         canvas.drawLine(0, y, getWidth(), y, mPaint);
      }
      super.onDraw(canvas);
   }
}
