/*
 * Stand-in for GTextField of the G4P library (package g4p_controls), which no package registry
 * serves. It has only what the sketch calls: it keeps its text and shows it in its rectangle of
 * the sketch's window, drawn after each of the sketch's draw() calls. It takes no typing.
 */
package g4p_controls;

import processing.core.PApplet;

public class GTextField {

  private final PApplet app;
  private final float x, y, w, h;
  private String text = "";

  public GTextField(PApplet theApplet, float p0, float p1, float p2, float p3) {
    app = theApplet;
    x = p0;
    y = p1;
    w = p2;
    h = p3;
    app.registerMethod("draw", this);
  }

  public void setText(String text) {
    this.text = text;
  }

  /** Called by Processing after the sketch's own draw(), as registered above. */
  public void draw() {
    app.pushStyle();
    app.stroke(0);
    app.fill(255);
    app.rect(x, y, w, h);
    app.fill(0);
    app.textSize(h * 0.7f);
    app.text(text, x + 4, y + h * 0.8f);
    app.popStyle();
  }
}
