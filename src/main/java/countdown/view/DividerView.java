/*
 * A text view that can draw a thin line across its vertical middle, on top of its text, in a hex
 * colour given without the '#'. When the hidden flag is set, only the text is drawn.
 */
package countdown.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatTextView;

public class DividerView extends AppCompatTextView {

  private String lineColor       = "555555";
  private boolean hidden  = false;

  public DividerView(Context ctx, boolean hidden,String lineColor) {
    super(ctx);
    this.lineColor = lineColor;
    this.hidden    = hidden;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if(this.hidden){
      return;
    }
    Paint paint = new Paint();
    paint.setColor(Color.parseColor("#" + lineColor));
    Paint paint2 = new Paint();
    paint2.setColor(Color.parseColor("#" + lineColor));
    // Each of the two lines drops one pixel from left to right. With a height of 100 they run from
    // y 49 to 50 and from 50 to 51, forming a band about two pixels thick.
    canvas.drawLine(0, getHeight() / 2f - 1, getWidth(), getHeight() / 2f, paint);
    canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f + 1, paint2);
  }
}
