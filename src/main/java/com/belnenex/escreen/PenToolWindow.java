/*
 * A floating overlay with a pen button, a color palette and a drawing layer. One root view has two
 * layouts: a narrow strip at the top right with only the buttons, and a full-screen layout with
 * the Paintview shown. togglePen switches between them. penEnabled is true while the strip shows,
 * meaning the next pen press opens the drawing layer. The save button only sets a flag that is
 * read through isSaved.
 */
package com.belnenex.escreen;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.belnenex.emediaprc.R;

public class PenToolWindow implements OnClickListener {
    private LayoutParams layoutParams;
    private Context context;
    private View rootView;
    private Paintview paintView;
    private WindowManager windowManager;
    /**
     * Records whether rootView is in the window manager. The first layout call adds the view, and
     * later calls update it.
     */
    private boolean added;
    private View penButton;
    private View colorButton;
    private boolean penEnabled;
    /**
     * The ARGB stroke color last chosen.
     */
    private int penColor;
    private View saveButton;
    private boolean saved;

    public PenToolWindow(Context ctx) {
        context = ctx;
        initViews();
    }

    private void initViews() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rootView = LayoutInflater.from(context).inflate(R.layout.pen, null);
        penButton = rootView.findViewById(R.id.pen);
        penButton.setOnClickListener(this);
        colorButton = rootView.findViewById(R.id.change_color);
        colorButton.setOnClickListener(this);
        saveButton = rootView.findViewById(R.id.save);
        saveButton.setOnClickListener(this);

        rootView.findViewById(R.id.red).setOnClickListener(this);
        rootView.findViewById(R.id.white).setOnClickListener(this);
        rootView.findViewById(R.id.black).setOnClickListener(this);
        rootView.findViewById(R.id.yello).setOnClickListener(this);
        rootView.findViewById(R.id.blue).setOnClickListener(this);

        paintView = (Paintview) rootView.findViewById(R.id.paint_view);
        layoutParams = new LayoutParams();
        // The window starts as the strip, so constructing this object puts it on screen.
        showFloatingButton();
    }

    private void showColorButtons() {
        rootView.findViewById(R.id.red).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.white).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.black).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.yello).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.blue).setVisibility(View.VISIBLE);
    }

    private void hideColorButtons() {
        rootView.findViewById(R.id.red).setVisibility(View.GONE);
        rootView.findViewById(R.id.white).setVisibility(View.GONE);
        rootView.findViewById(R.id.black).setVisibility(View.GONE);
        rootView.findViewById(R.id.yello).setVisibility(View.GONE);
        rootView.findViewById(R.id.blue).setVisibility(View.GONE);
    }

    /**
     * Covers the whole screen so the Paintview receives every touch. FLAG_NOT_FOCUSABLE keeps key
     * input going to other windows.
     */
    private void showPaintLayer() {
        penEnabled = false;
        layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.MATCH_PARENT;
        layoutParams.y = 0;
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        paintView.setVisibility(View.VISIBLE);
        if (!added) {
            windowManager.addView(rootView, layoutParams);
        } else {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
        added = true;
    }

    /**
     * Closing, when penEnabled is false, erases the drawing, returns to the strip, and hides the
     * color, save and palette buttons. Opening resets the color to the blue button's value and
     * shows the drawing layer with the color and save buttons. The palette stays hidden until
     * change_color is pressed.
     */
    private void togglePen() {
        if (!penEnabled) {
            paintView.clear();
            showFloatingButton();
            penButton.setBackgroundResource(R.drawable.open);
            colorButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            hideColorButtons();
        } else {
            penColor = 0xff00c2ff;
            paintView.setColor(penColor);
            showPaintLayer();
            penButton.setBackgroundResource(R.drawable.close);
            colorButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The strip is 80 pixels wide and wraps its content height, placed 80 pixels down at the
     * right. FLAG_NOT_TOUCH_MODAL lets touches outside it reach the windows below.
     */
    public void showFloatingButton() {
        penEnabled = true;
        layoutParams.type = LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
                | LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.width = 80;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.y = 80;
        layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
        paintView.setVisibility(View.GONE);
        if (!added) {
            windowManager.addView(rootView, layoutParams);
        } else {
            windowManager.updateViewLayout(rootView, layoutParams);
        }
        added = true;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void removeFromWindow() {
        // Needs rootView to be in the window, which the constructor already ensures.
        windowManager.removeView(rootView);
    }

    public boolean isSaved() {
        return saved;
    }

    @Override
    public void onClick(View v) {
        // Only the five palette buttons set this flag; pen, change_color and save do their own
        // work.
        boolean colorChanged = false;
        switch (v.getId()) {
            case R.id.pen:
                togglePen();
                break;
            case R.id.red:
                penColor = 0xffff0000;
                colorChanged = true;
                break;
            case R.id.white:
                penColor = 0xffffffff;
                colorChanged = true;
                break;
            case R.id.black:
                penColor = 0xff000000;
                colorChanged = true;
                break;
            case R.id.yello:
                penColor = 0xfffff100;
                colorChanged = true;
                break;
            case R.id.blue:
                penColor = 0xff00c2ff;
                colorChanged = true;
                break;
            case R.id.change_color:
                showColorButtons();
                // change_color hides itself while the palette is open; picking a color brings it
                // back.
                v.setVisibility(View.GONE);
                break;
            case R.id.save:
                saved = true;
                break;
        }
        // After a pick, the new color is applied, the close icon is shown, and the palette
        // collapses back to change_color.
        if (colorChanged) {
            paintView.setColor(penColor);
            penButton.setBackgroundResource(R.drawable.close);
            hideColorButtons();
            colorButton.setVisibility(View.VISIBLE);
        }
    }
}
