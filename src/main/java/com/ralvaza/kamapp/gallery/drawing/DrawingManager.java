/*
 * Lets the user draw freehand lines and place, drag, scale and rotate text over an image, and
 * keeps the results in a list of Drawing objects that it renders and masks. onTouchEvent decides
 * whether to claim a touch, then passes every event to a draw-move, a scale, a rotate and a tap
 * detector, whose listeners act according to the current drawing mode. The fields
 * touchedTextDrawing and closestTextDrawing are shared between those listeners: they are set on
 * touch down or gesture begin, used while the gesture runs and cleared at its end, when history
 * entries are added. Adds, edits, deletes and undo report the list to the listener, and undo
 * removes the newest recorded change.
 */
package com.ralvaza.kamapp.gallery.drawing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.almeros.android.multitouch.RotateGestureDetector;
import com.ralvaza.kamapp.R;
import com.ralvaza.kamapp.gallery.models.GalleryFile;
import com.ralvaza.kamapp.gallery.models.SerializablePath;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DrawingManager {

  private final static boolean DEBUG = false;

  /**
   * Minimum movement in pixels, on either axis, between the detector's previous and current point
   * before a line segment is added or a text drawing is offset; smaller jitters are ignored.
   */
  private final static float TOUCH_TOLERANCE = 4;
  public static final int DRAW_MODE_NONE = 0;
  public static final int DRAW_MODE_LINE = 1;
  public static final int DRAW_MODE_TEXT = 2;
  /**
   * Selects which branch every gesture callback takes. Only DRAW_MODE_NONE manipulates text and
   * only DRAW_MODE_LINE records strokes, while DRAW_MODE_TEXT takes no action in any callback
   * here.
   */
  private int currentDrawingMode = DRAW_MODE_NONE;
  /**
   * Set while a text drawing is dragged, so onDraw paints the mask with the translucent colour and
   * the part of the text outside the clipping area stays visible; cleared when the drag ends.
   */
  private boolean drawTransparency = false;
  private int nonTransparentColor = 0xFFFFFFFF;
  private int transparentColor = 0xFFFFFFFF;
  private View view;
  private Paint linePaint, textPaint, textMeasurePaint;
  private List<Drawing> drawingList;
  private OnDrawingsChangedListener listener;
  private GalleryFile activeFile;
  private int currentColor;
  /**
   * In-progress stroke in view coordinates, drawn live by onDraw. tempSerializedPath receives the
   * same moveTo and quadTo calls and is the one stored when the stroke ends.
   */
  private Path tempPath;
  private SerializablePath tempSerializedPath;
  private Context context;
  /**
   * touchedTextDrawing is the topmost text whose area contains the touch, and closestTextDrawing
   * is the text with the nearest edge line. Both are set on touch down or gesture begin and
   * cleared when a drag, scale or rotation ends.
   */
  private TextDrawing touchedTextDrawing;
  private TextDrawing closestTextDrawing;
  /**
   * Area of the image in view coordinates; line paths are stored relative to its top-left corner
   * and everything outside it is masked. While it is the empty rectangle at the origin, the bottom
   * mask in onDraw spans the whole canvas, so nothing shows until real bounds are set.
   */
  private RectF clippingBounds;
  private Paint transparencyPaint;

  private ScaleGestureDetector scaleDetector;
  private RotateGestureDetector rotateDetector;
  private DrawMoveGestureDetector drawDetector;
  private GestureDetector gestureDetector;

  /**
   * Of these callbacks, this class fires onDrawingsChanged after each add, edit, delete or undo,
   * onLineDrawing around a stroke, onDrawingSelectionChanged when a gesture picks or misses a
   * text, onTextDrawingEdit on a tap on text, and onTextDrawingMoved on each drag step.
   */
  public interface OnDrawingsChangedListener {
    void onDrawingsChanged(List<Drawing> drawingList);

    void onLineDrawing(boolean isDrawing);

    void onDrawingSelectionChanged(boolean selected);

    void onTextDrawingEdit(TextDrawing drawing);

    void onClippingBoundsChanged(RectF clippingBounds);

    void onTextDrawingMoved(TextDrawing textDrawing, float touchX, float touchY);
  }

  public DrawingManager(Context context, View view, OnDrawingsChangedListener listener) {
    this.context = context;
    this.view = view;
    this.listener = listener;
    this.currentColor = ContextCompat.getColor(context, R.color.color_picker_default);
    this.clippingBounds = new RectF(0, 0, 0, 0);

    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    drawDetector = new DrawMoveGestureDetector(context, new DrawMoveListener());
    rotateDetector = new RotateGestureDetector(context, new RotateListener());
    gestureDetector = new GestureDetector(context, new GestureDetectorListener());

    this.drawingList = new ArrayList<>();
    this.tempPath = new Path();
    this.tempSerializedPath = new SerializablePath();

    linePaint = new Paint();
    linePaint.setDither(true);
    linePaint.setAntiAlias(true);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(15);
    linePaint.setStrokeCap(Paint.Cap.ROUND);
    linePaint.setColor(currentColor);

    textPaint = new Paint();
    textPaint.setDither(true);
    textPaint.setAntiAlias(true);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setColor(currentColor);

    textMeasurePaint = new Paint();
    textMeasurePaint.setDither(true);
    textMeasurePaint.setAntiAlias(true);
    textMeasurePaint.setTextAlign(Paint.Align.CENTER);
    transparentColor = ContextCompat.getColor(context, R.color.black_trans_60pct);
    nonTransparentColor = ContextCompat.getColor(context, R.color.black);

    transparencyPaint = new Paint();
    transparencyPaint.setColor(nonTransparentColor);
    transparencyPaint.setStyle(Paint.Style.FILL);
  }

  /**
   * Replaces the list with a new list holding the file's edits; with a null file or a null
   * editList the previous drawings stay. Neither a redraw nor the listener is triggered here.
   */
  public void setActiveFile(GalleryFile activeFile) {
    this.activeFile = activeFile;
    if (activeFile != null) {
      if (activeFile.editList != null) {
        this.drawingList = new ArrayList<Drawing>(activeFile.editList);
      }
    }
  }

  public int getCurrentColor() {
    return currentColor;
  }

  /**
   * The paints are recoloured so the next live stroke and text use the new colour; finished
   * drawings keep the colour they were created with.
   */
  public void setCurrentColor(int currentColor) {
    this.currentColor = currentColor;
    if (linePaint != null) {
      linePaint.setColor(currentColor);
    }
    if (textPaint != null) {
      textPaint.setColor(currentColor);
    }
  }

  public void setDrawingMode(int drawingMode) {
    this.currentDrawingMode = drawingMode;
  }

  public int getDrawingMode() {
    return currentDrawingMode;
  }

  public void setListener(OnDrawingsChangedListener listener) {
    this.listener = listener;
  }

  /**
   * The rectangle is stored by reference. Line paths are kept relative to its top-left corner, so
   * new bounds move every stored line with them, while text bounds are in view coordinates and do
   * not move.
   */
  public void setClippingBounds(RectF bounds) {
    this.clippingBounds = bounds;
  }

  /**
   * Decides whether the view should keep receiving the gesture, then feeds every event to all four
   * detectors whatever that answer is. getClosestTouchedTextDrawing returns a drawing whenever the
   * list holds any text, so mode NONE claims the touch as soon as one text exists, even far from
   * it.
   */
  public boolean onTouchEvent(MotionEvent event) {
    boolean consumed = false;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        Timber.d("ACTION DOWN");
        touchedTextDrawing = getFirstTouchedTextDrawing(event.getX(), event.getY());
        closestTextDrawing = getClosestTouchedTextDrawing(event.getX(), event.getY());
        if ((currentDrawingMode == DRAW_MODE_NONE && touchedTextDrawing != null) || (currentDrawingMode == DRAW_MODE_NONE && closestTextDrawing != null) || currentDrawingMode == DRAW_MODE_LINE) {
          consumed = true;
        }
        break;
      case MotionEvent.ACTION_MOVE:
        Timber.d("ACTION MOVE");
        break;
      case MotionEvent.ACTION_CANCEL:
        Timber.d("ACTION CANCEL");
        break;
      case MotionEvent.ACTION_UP:
        Timber.d("ACTION UP");
        // Cleared before the detectors see the up event, so a single-finger drag no longer targets
        // this drawing at release.
        touchedTextDrawing = null;
        if (listener != null) {
          listener.onDrawingSelectionChanged(false);
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        Timber.d("ACTION POINTER UP");
        closestTextDrawing = null;
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        Timber.d("ACTION POINTER DOWN");
        // getX and getY give the first pointer's position, so the closest text is chosen from that
        // finger, and the touch is claimed only when exactly two fingers are down.
        closestTextDrawing = getClosestTouchedTextDrawing(event.getX(), event.getY());
        if (currentDrawingMode == DRAW_MODE_NONE && closestTextDrawing != null && event.getPointerCount() == 2) {
          consumed = true;
        }
        break;
    }

    drawDetector.onTouchEvent(event);
    rotateDetector.onTouchEvent(event);
    scaleDetector.onTouchEvent(event);
    gestureDetector.onTouchEvent(event);

    return consumed ? consumed : false;
  }

  /**
   * The stroke arrives in view coordinates and is shifted by minus the clipping origin, so with
   * bounds left 40 and top 120 a point at (100, 300) is stored as (60, 180); drawPath adds the
   * origin back when painting.
   */
  public void addLineDrawing(SerializablePath path) {
    LineDrawing lineDrawing = new LineDrawing(currentColor, new SerializablePath(path, -clippingBounds.left, -clippingBounds.top));
    drawingList.add(lineDrawing);
    view.invalidate();
    if (listener != null) {
      listener.onDrawingsChanged(drawingList);
    }
  }

  /**
   * Undo step: finds the drawing whose latest change has the largest timestamp, with ties going to
   * the earliest in the list. A line is removed whole, while a text drawing only loses that change
   * and leaves the list when removeChange returns true. There is no redraw here; onUndo adds it.
   */
  public void removeDrawing() {
    // get the most recent timestamp of a change
    if (drawingList == null || drawingList.size() == 0) {
      return;
    }

    long mostRecentTimestamp = Long.MIN_VALUE;
    Drawing mostRecentDrawing = null;
    for (Drawing drawing : drawingList) {
      if (drawing.getLatestChangeTimestamp() > mostRecentTimestamp) {
        mostRecentTimestamp = drawing.getLatestChangeTimestamp();
        mostRecentDrawing = drawing;
      }
    }

    if (mostRecentDrawing instanceof LineDrawing) {

      drawingList.remove(mostRecentDrawing);
    } else if (mostRecentDrawing instanceof TextDrawing) {
      if (((TextDrawing) mostRecentDrawing).removeChange(mostRecentTimestamp)) {
        drawingList.remove(mostRecentDrawing);
      }
    }

    if (listener != null) {
      listener.onDrawingsChanged(drawingList);
    }
  }


  /**
   * Text size is 56sp in pixels; width is the advance from measureText and height the ink box from
   * getTextBounds. The box is centred on the clipping area, so a 200 by 60 text with centre (540,
   * 960) gets left 440, top 930, right 640, bottom 990, in view coordinates rather than relative
   * to the clip.
   */
  public void addTextDrawing(String text) {
    if (TextUtils.isEmpty(text)) {
      return;
    }

    // Measure text height and write dimensions to rect
    Rect rect = new Rect();
    textPaint.setTextSize(spToPx(context, 56));
    textPaint.getTextBounds(text, 0, text.length(), rect);
    float width = textPaint.measureText(text);
    float height = (rect.height());

    float top = clippingBounds.centerY() - height / 2;
    float bottom = clippingBounds.centerY() + height / 2;
    float left = clippingBounds.centerX() - width / 2;
    float right = clippingBounds.centerX() + width / 2;

    TextDrawing textDrawing = new TextDrawing(currentColor, text, left, top, right, bottom);
    drawingList.add(textDrawing);
    view.invalidate();
    if (listener != null) {
      listener.onDrawingsChanged(drawingList);
    }
  }

  /**
   * Recomputes the bounds around the drawing's current centre at 56sp times its scale. It measures
   * with textMeasurePaint, which leaves the rendering paint untouched, then makes the list's
   * matching element visible again after onSingleTapUp hid it for editing. For a drawing not in
   * the list, only the redraw and notification happen.
   */
  public void editTextDrawing(TextDrawing textDrawing) {
    if (textDrawing == null) {
      return;
    }

    if (drawingList.contains(textDrawing)) {
      Drawing originalDrawing = drawingList.get(drawingList.indexOf(textDrawing));

      // Measure text height and write dimensions to rect
      Rect rect = new Rect();
      textMeasurePaint.setTextSize(spToPx(context, 56) * textDrawing.getScale());
      textMeasurePaint.getTextBounds(textDrawing.getText(), 0, textDrawing.getText().length(), rect);
      float width = textMeasurePaint.measureText(textDrawing.getText());
      float height = (rect.height());

      float top = textDrawing.centerY() - height / 2;
      float bottom = textDrawing.centerY() + height / 2;
      float left = textDrawing.centerX() - width / 2;
      float right = textDrawing.centerX() + width / 2;
      textDrawing.setBounds(left, top, right, bottom);


      originalDrawing.setVisible(true);
    }
    view.invalidate();
    if (listener != null) {
      listener.onDrawingsChanged(drawingList);
    }
  }

  public void deleteTextDrawing(TextDrawing textDrawing) {
    if (textDrawing == null) {
      return;
    }
    drawingList.remove(textDrawing);
    view.invalidate();
    if (listener != null) {
      listener.onDrawingsChanged(drawingList);
    }
  }

  /**
   * Walks from the end because applyDrawings paints in list order, so the last text is drawn on
   * top and should win the hit test.
   */
  public TextDrawing getFirstTouchedTextDrawing(float x, float y) {
    TextDrawing td = null;
    // get the first entry from the end of the list
    for (int i = drawingList.size() - 1; i >= 0; i--) {
      if (drawingList.get(i) instanceof TextDrawing) {
        td = (TextDrawing) drawingList.get(i);
        if (td.isPointInDrawing(x, y)) {
          return td;
        }
      }
    }
    return null;
  }

  /**
   * Scores each text by the smallest gap between the touch and any of its four edge lines, each
   * extended without end. For left 100, right 300, top 50, bottom 90 and a touch at (500, 70) the
   * score is min(200, 400, 20, 20) = 20, though the point is 200 pixels to the right. The strict
   * comparison keeps the later list entry on ties. Returns null only when the list holds no text.
   */
  public TextDrawing getClosestTouchedTextDrawing(float x, float y) {
    float distance = Float.MAX_VALUE;
    TextDrawing td = null, tempTd;

    // find closest entry from the end of the list
    for (int i = drawingList.size() - 1; i >= 0; i--) {
      if (drawingList.get(i) instanceof TextDrawing) {
        tempTd = (TextDrawing) drawingList.get(i);

        float minDistance = Math.min(Math.abs(tempTd.getRight() - x), Math.abs(tempTd.getLeft() - x));
        minDistance = Math.min(minDistance, Math.abs(tempTd.getTop() - y));
        minDistance = Math.min(minDistance, Math.abs(tempTd.getBottom() - y));

        if (minDistance < distance) {
          distance = minDistance;
          td = tempTd;
        }
      }
    }
    return td;
  }

  /**
   * Paint order matters: stored drawings first, then the live stroke, then four rectangles
   * covering everything outside the clipping area. Parts of drawings past the clip are therefore
   * hidden by the mask, which is opaque normally and translucent while a text is dragged.
   */
  public void onDraw(Canvas canvas) {
    applyDrawings(canvas, drawingList);
    if (tempPath != null) {
      // drawPath leaves linePaint in the last drawing's colour, so it is reset before the live
      // stroke.
      linePaint.setColor(currentColor);
      canvas.drawPath(tempPath, linePaint);
    }

    if (drawTransparency) {
      transparencyPaint.setColor(transparentColor);
    } else {
      transparencyPaint.setColor(nonTransparentColor);
    }

    // top
    canvas.drawRect(0, 0, canvas.getWidth(), clippingBounds.top, transparencyPaint);
    // bottom
    canvas.drawRect(0, clippingBounds.bottom, canvas.getWidth(), canvas.getHeight(), transparencyPaint);
    // left
    canvas.drawRect(0, 0, clippingBounds.left, canvas.getHeight(), transparencyPaint);
    // right
    canvas.drawRect(clippingBounds.right, 0, canvas.getWidth(), canvas.getHeight(), transparencyPaint);

  }

  private void applyDrawings(Canvas canvas, List<Drawing> drawingList) {
    for (Drawing drawing : drawingList) {
      if (drawing.isVisible()) {
        if (drawing instanceof LineDrawing) {
          drawPath(canvas, (LineDrawing) drawing);
        } else if (drawing instanceof TextDrawing) {
          drawText(context, canvas, (TextDrawing) drawing, textPaint, linePaint);
        }
      }
    }
  }

  /**
   * Outlines the clipping area with a 2-pixel stroke, then restores the 15-pixel width set in the
   * constructor so later strokes keep it.
   */
  private void drawClippingBounds(Canvas canvas, Paint linePaint) {
    if (clippingBounds != null) {
      linePaint.setStrokeWidth(2);
      canvas.drawLine(clippingBounds.left, clippingBounds.top, clippingBounds.right, clippingBounds.top, linePaint);
      canvas.drawLine(clippingBounds.right, clippingBounds.top, clippingBounds.right, clippingBounds.bottom, linePaint);
      canvas.drawLine(clippingBounds.right, clippingBounds.bottom, clippingBounds.left, clippingBounds.bottom, linePaint);
      canvas.drawLine(clippingBounds.left, clippingBounds.bottom, clippingBounds.left, clippingBounds.top, linePaint);
      linePaint.setStrokeWidth(15);
    }
  }

  private void drawPath(Canvas canvas, LineDrawing lineDrawing) {
    linePaint.setColor(lineDrawing.getColor());
    Path tempPath = lineDrawing.getDrawingPath();
    // Turns the clip-relative path stored by addLineDrawing back into view coordinates.
    tempPath.offset(clippingBounds.left, clippingBounds.top);
    canvas.drawPath(tempPath, linePaint);
  }

  /**
   * Draws the text centred on the drawing's bounds and rotated about their centre; save and
   * restore keep the rotation from reaching drawings painted after it.
   */
  public void drawText(Context context, Canvas canvas, TextDrawing td, Paint textPaint, Paint linePaint) {
    textPaint.setColor(td.getColor());
    textPaint.setTextSize(spToPx(context, 56) * td.getScale());

    // Measure text height and write dimensions to rect
    Rect rect = new Rect();
    textPaint.getTextBounds(td.getText(), 0, td.getText().length(), rect);
    textPaint.measureText(td.getText());

    // Draw the text to the canvas
    float originTextX = td.centerX();
    // drawText takes a baseline, so it is shifted to centre the ink box: with bounds top -40 and
    // bottom 10 the height is 50, and the baseline lands at centerY + 15, putting the ink from
    // centerY - 25 to centerY + 25.
    float originTextY = td.centerY() + (rect.height() / 2f) - rect.bottom;

    // rotate the text
    canvas.save();
    canvas.rotate(td.getRotation(), td.centerX(), td.centerY());
    canvas.drawText(td.getText(), originTextX, originTextY, textPaint);
    canvas.restore();
  }

  public void onUndo() {
    removeDrawing();
    view.invalidate();
  }

  /**
   * Converts with the display's text scaling and truncates to int; at a scaled density of 3, 56sp
   * becomes 168 pixels.
   */
  private static int spToPx(Context context, float sp) {
    Resources r = context.getResources();
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
  }

  private class DrawMoveListener extends DrawMoveGestureDetector.SimpleOnDrawMoveMoveGestureDetector {

    /**
     * Starts a single-pointer gesture at the detector's previous point. In mode NONE it reselects
     * the text drawings there and claims the gesture when either exists; in mode LINE it starts a
     * new stroke in both paths.
     */
    @Override
    public boolean onDrawBegin(DrawMoveGestureDetector detector) {
      switch (currentDrawingMode) {
        case DRAW_MODE_NONE:
          touchedTextDrawing = getFirstTouchedTextDrawing(detector.returnPreviousPoint().x, detector.returnPreviousPoint().y);
          closestTextDrawing = getClosestTouchedTextDrawing(detector.returnPreviousPoint().x, detector.returnPreviousPoint().y);

          if (touchedTextDrawing != null || closestTextDrawing != null) {
            if (listener != null) {
              listener.onDrawingSelectionChanged(true);
            }
            return true;
          }

          if (listener != null) {
            listener.onDrawingSelectionChanged(false);
          }

          break;
        case DRAW_MODE_LINE:
          float x = detector.returnPreviousPoint().x;
          float y = detector.returnPreviousPoint().y;
          tempPath.reset();
          tempSerializedPath.reset();
          tempPath.moveTo(x, y);
          tempSerializedPath.moveTo(x, y);
          // A zero-length segment, so the path holds its start even if the finger never moves far
          // enough to add another segment.
          tempPath.quadTo(x, y, x, y);
          tempSerializedPath.quadTo(x, y, x, y);

          view.invalidate();
          if (listener != null) {
            listener.onLineDrawing(true);
          }

          return true;
        case DRAW_MODE_TEXT:
          break;
      }

      return false;
    }

    /**
     * Each step runs from the detector's previous point to its current one. In mode NONE the
     * touched text follows one finger, while the closest text moves only with more than one
     * pointer; in mode LINE the stroke grows.
     */
    @Override
    public boolean onDraw(DrawMoveGestureDetector detector) {

      float x = detector.returnPreviousPoint().x;
      float y = detector.returnPreviousPoint().y;
      float currentX = detector.returnCurrentPoint().x;
      float currentY = detector.returnCurrentPoint().y;

      switch (currentDrawingMode) {
        case DRAW_MODE_NONE:
          if (touchedTextDrawing != null) {
            float dx = currentX - x;
            float dy = currentY - y;
            if (Math.abs(dx) >= TOUCH_TOLERANCE || Math.abs(dy) >= TOUCH_TOLERANCE) {
              touchedTextDrawing.offset(dx, dy);
            }
            drawTransparency = true;
            if (listener != null) {
              listener.onTextDrawingMoved(touchedTextDrawing, currentX, currentY);
            }
            view.invalidate();
            return true;
          } else if (closestTextDrawing != null && detector.getPointerCount() > 1) {
            float dx = currentX - x;
            float dy = currentY - y;
            if (Math.abs(dx) >= TOUCH_TOLERANCE || Math.abs(dy) >= TOUCH_TOLERANCE) {
              closestTextDrawing.offset(dx, dy);
            }
            drawTransparency = true;
            if (listener != null) {
              listener.onTextDrawingMoved(closestTextDrawing, currentX, currentY);
            }
            view.invalidate();
            return true;
          }
          break;
        case DRAW_MODE_LINE:
          float dx = Math.abs(currentX - x);
          float dy = Math.abs(currentY - y);
          if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Uses the previous point as control and the midpoint as end, which smooths the
            // stroke: previous (100, 100) and current (110, 104) pass the tolerance and add a
            // curve ending at (105, 102).
            tempPath.quadTo(x, y, (currentX + x) / 2, (currentY + y) / 2);
            tempSerializedPath.quadTo(x, y, (currentX + x) / 2, (currentY + y) / 2);
          }
          view.invalidate();
          return true;
        case DRAW_MODE_TEXT:
          break;
      }

      return false;
    }

    /**
     * Closes the gesture. In mode NONE each moved text gets one history entry, skipping the
     * closest when it is the same object as the touched one, then selection and translucency are
     * cleared; in mode LINE the stroke is stored.
     */
    @Override
    public void onDrawEnd(DrawMoveGestureDetector detector) {
      switch (currentDrawingMode) {
        case DRAW_MODE_NONE:
          if (touchedTextDrawing != null) {
            touchedTextDrawing.addHistoryEntry();
          }
          if (closestTextDrawing != null && !closestTextDrawing.equals(touchedTextDrawing)) {
            closestTextDrawing.addHistoryEntry();
          }
          closestTextDrawing = null;
          touchedTextDrawing = null;
          drawTransparency = false;
          view.invalidate();
          break;
        case DRAW_MODE_LINE:
          if (listener != null) {
            listener.onLineDrawing(false);
          }
          addLineDrawing(tempSerializedPath);
          // Reset only after addLineDrawing has built the stored LineDrawing from the serialized
          // path.
          tempPath.reset();
          tempSerializedPath.reset();
          break;
        case DRAW_MODE_TEXT:
          break;
      }

      super.onDrawEnd(detector);
    }
  }

  private class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * A tap on text in mode NONE hides the tapped text and hands it to the listener for editing;
     * editTextDrawing later shows it again.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
      switch (currentDrawingMode) {
        case DRAW_MODE_NONE:
          touchedTextDrawing = getFirstTouchedTextDrawing(event.getX(), event.getY());
          if (touchedTextDrawing != null) {
            touchedTextDrawing.setVisible(false);

            view.invalidate();

            if (listener != null) {
              listener.onTextDrawingEdit(touchedTextDrawing);
            }
            return true;
          }
          if (listener != null) {
            listener.onDrawingSelectionChanged(false);
          }
          break;
        case DRAW_MODE_LINE:
          break;
        case DRAW_MODE_TEXT:
          break;
      }
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      super.onLongPress(e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
      super.onShowPress(e);
    }

  }

  private class ScaleListener
      extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    /**
     * Scaling is offered only to the closest text, which in mode NONE is non-null whenever any
     * text exists.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {

      switch (currentDrawingMode) {
        case DRAW_MODE_NONE:
          if (closestTextDrawing != null) {
            if (listener != null) {
              listener.onDrawingSelectionChanged(true);
            }
            return true;
          } else if (listener != null) {
            listener.onDrawingSelectionChanged(false);
          }
          break;
        case DRAW_MODE_LINE:
          break;
        case DRAW_MODE_TEXT:
          break;
      }

      return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      float scaleFactor;

      switch (currentDrawingMode) {
        case DRAW_MODE_NONE:
          scaleFactor = detector.getScaleFactor();

          // Don't let the object get too small or too large.
          scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 5.0f));

          if (closestTextDrawing != null) {
            closestTextDrawing.scale(scaleFactor);
            view.invalidate();
            return true;
          }
          break;
        case DRAW_MODE_LINE:
          break;
        case DRAW_MODE_TEXT:
          break;
      }
      return false;
    }

    /**
     * Records the scale in history. Clearing both selections here also stops any drag or rotation
     * still using them until a new touch down or gesture begin sets them again.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

      if (touchedTextDrawing != null) {
        touchedTextDrawing.addHistoryEntry();
      }
      if (closestTextDrawing != null && !closestTextDrawing.equals(touchedTextDrawing)) {
        closestTextDrawing.addHistoryEntry();
      }

      touchedTextDrawing = null;
      closestTextDrawing = null;

    }
  }

  private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
    /**
     * Rotation is claimed when either selection exists; onRotate then prefers the touched text
     * over the closest one.
     */
    @Override
    public boolean onRotateBegin(RotateGestureDetector detector) {
      switch (currentDrawingMode) {
        case DRAW_MODE_NONE:
          if (touchedTextDrawing != null || closestTextDrawing != null) {
            if (listener != null) {
              listener.onDrawingSelectionChanged(true);
            }
            view.invalidate();
            return true;
          } else if (listener != null) {
            listener.onDrawingSelectionChanged(false);
          }
          break;
        case DRAW_MODE_LINE:
          break;
        case DRAW_MODE_TEXT:
          break;
      }
      return false;
    }

    @Override
    public boolean onRotate(RotateGestureDetector detector) {
      switch (currentDrawingMode) {
        case DRAW_MODE_NONE:
          if (touchedTextDrawing != null) {
            touchedTextDrawing.rotateBy(-detector.getRotationDegreesDelta());
            view.invalidate();
            return true;
          } else if (closestTextDrawing != null) {
            closestTextDrawing.rotateBy(-detector.getRotationDegreesDelta());
            view.invalidate();
            return true;
          } else if (listener != null) {
            listener.onDrawingSelectionChanged(false);
          }
          break;
        case DRAW_MODE_LINE:
          break;
        case DRAW_MODE_TEXT:
          break;
      }

      return false;
    }

    /**
     * Same history rule as onScaleEnd: one entry per distinct drawing, touched first, then both
     * selections are cleared.
     */
    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
      // add new entry to text drawing history
      if (touchedTextDrawing != null) {
        touchedTextDrawing.addHistoryEntry();
      }
      if (closestTextDrawing != null && !closestTextDrawing.equals(touchedTextDrawing)) {
        closestTextDrawing.addHistoryEntry();
      }

      touchedTextDrawing = null;
      closestTextDrawing = null;

    }
  }
}
