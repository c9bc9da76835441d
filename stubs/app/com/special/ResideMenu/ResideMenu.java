/*
 * Stand-in for the ResideMenu side-menu library, which the app used in a modified form (its
 * IResideMenuObserver is the app's addition). It holds only what the app calls: a plain menu laid
 * over the activity's content, showing the user's name and two entries, the notes and the
 * notebooks, which call the observer and close the menu. It opens by openMenu and by a swipe
 * across the content in a direction that is not disabled (left to right opens DIRECTION_LEFT).
 */
package com.special.ResideMenu;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ResideMenu extends FrameLayout {
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private static final int SWIPE_DISTANCE = 50;

    private LinearLayout menu;
    private TextView userName;
    private int disabledDirection = -1;
    private float downX;
    private float downY;

    public ResideMenu(Activity activity, final IResideMenuObserver observer) {
        super(activity);
        menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundColor(0xFF263238);
        menu.setClickable(true);
        menu.setVisibility(GONE);
        userName = addEntry(activity, "", null);
        addEntry(activity, "全部笔记", new OnClickListener() {
            @Override
            public void onClick(View v) {
                observer.Show_home_page();
                closeMenu();
            }
        });
        addEntry(activity, "笔记本", new OnClickListener() {
            @Override
            public void onClick(View v) {
                observer.Show_note_book_list();
                closeMenu();
            }
        });
    }

    public void Set_user_name(String user_name) {
        userName.setText(user_name);
    }

    public void setSwipeDirectionDisable(int direction) {
        disabledDirection = direction;
    }

    /**
     * Moves the activity's content into this view, with the menu above it.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        addView(menu, new LayoutParams(dip(220), LayoutParams.MATCH_PARENT, Gravity.LEFT));
        decor.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void openMenu(int direction) {
        ((LayoutParams) menu.getLayoutParams()).gravity = direction == DIRECTION_LEFT ? Gravity.LEFT : Gravity.RIGHT;
        menu.setVisibility(VISIBLE);
        menu.requestLayout();
    }

    private void closeMenu() {
        menu.setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && menu.getVisibility() != VISIBLE) {
            float dx = event.getX() - downX;
            int direction = dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
            if (Math.abs(dx) > dip(SWIPE_DISTANCE) && Math.abs(dx) > Math.abs(event.getY() - downY)
                    && direction != disabledDirection) {
                openMenu(direction);
            }
        }
        // Taking the down event keeps the rest of the gesture coming here.
        return super.dispatchTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN;
    }

    private TextView addEntry(Activity activity, String text, OnClickListener listener) {
        TextView entry = new TextView(activity);
        entry.setText(text);
        entry.setTextColor(0xFFFFFFFF);
        entry.setTextSize(20);
        entry.setPadding(dip(16), dip(16), dip(16), dip(16));
        entry.setOnClickListener(listener);
        menu.addView(entry);
        return entry;
    }

    private int dip(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
