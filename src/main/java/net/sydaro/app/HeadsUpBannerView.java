/*
 * Builds a horizontal card in code (icon, a column of four text lines and a close glyph) and
 * slides it down from above the top edge. show fills the card, starts a 320 ms slide-in and a
 * 5.5-second auto-dismiss. dismiss is reached from the close glyph, a card tap, that timer, hide
 * or forceHide; it snaps the card back above the screen, sets the view GONE and tells the close
 * listener. A card tap first hands the stored url to the open listener. The view starts GONE, and
 * its timers and animation run on the view's UI thread.
 */
package net.sydaro.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Heads-up card that slides in at the top. */
public class HeadsUpBannerView extends FrameLayout {

    interface OnCloseListener {
        void onClose();
    }

    interface OnOpenListener {
        void onOpen(String url);
    }

    private final LinearLayout card;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView bodyView;
    /**
     * Url handed to the open listener on a tap; show replaces it, and it is "/" until then.
     */
    private String pendingUrl = "/";
    /**
     * Pending auto-dismiss, kept so a later show or an early dismiss can remove it.
     */
    private Runnable hideRunnable;
    private OnCloseListener closeListener;
    private OnOpenListener openListener;

    public HeadsUpBannerView(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setClickable(true);
        int pad = dp(14);
        card.setPadding(pad, pad, pad, pad);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#F8F8FC"));
        bg.setCornerRadius(dp(18));
        card.setBackground(bg);
        card.setElevation(dp(12));

        iconView = new ImageView(context);
        int iconSize = dp(44);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconLp.rightMargin = dp(12);
        iconView.setLayoutParams(iconLp);
        // Starting image; show later passes the icon url to BannerIconLoader with this view.
        iconView.setImageResource(R.drawable.ic_launcher_foreground);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout text = new LinearLayout(context);
        text.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all width left between the icon and the
        // close glyph.
        text.setLayoutParams(new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f
        ));

        TextView kicker = new TextView(context);
        kicker.setText("SydaRo • agora");
        kicker.setTextColor(Color.parseColor("#FF174D"));
        kicker.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        kicker.setTypeface(Typeface.DEFAULT_BOLD);

        titleView = new TextView(context);
        titleView.setTextColor(Color.parseColor("#111118"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setMaxLines(1);

        bodyView = new TextView(context);
        bodyView.setTextColor(Color.parseColor("#3A3B48"));
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        bodyView.setMaxLines(2);

        TextView hint = new TextView(context);
        hint.setText("Toque para abrir");
        hint.setTextColor(Color.parseColor("#7A7B88"));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        hint.setPadding(0, dp(6), 0, 0);

        text.addView(kicker);
        text.addView(titleView);
        text.addView(bodyView);
        text.addView(hint);

        TextView close = new TextView(context);
        close.setText("×");
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        close.setTextColor(Color.parseColor("#111118"));
        close.setPadding(dp(10), dp(4), dp(4), dp(4));
        // Closing reports only to the close listener, never to the open listener.
        close.setOnClickListener(v -> dismiss());

        card.addView(iconView);
        card.addView(text);
        card.addView(close);

        // On a tap the open listener runs before dismiss, so it sees the url first and the close
        // listener fires after it.
        card.setOnClickListener(v -> {
            if (openListener != null) openListener.onOpen(pendingUrl);
            dismiss();
        });

        LayoutParams cardLp = new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        );
        int margin = dp(10);
        cardLp.setMargins(margin, margin, margin, 0);
        cardLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        addView(card, cardLp);

        // Starts hidden and 200 dp above its resting place, the position show animates from.
        setVisibility(GONE);
        card.setTranslationY(-dp(200));
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void show(String title, String body, String relativeUrl) {
        show(title, body, relativeUrl, null);
    }

    public void show(String title, String body, String relativeUrl, String iconUrl) {
        // A null or empty url becomes "/", a null or empty title becomes "SydaRo", and a null
        // body becomes empty.
        pendingUrl = relativeUrl != null && !relativeUrl.isEmpty() ? relativeUrl : "/";
        titleView.setText(title != null && !title.isEmpty() ? title : "SydaRo");
        bodyView.setText(body != null ? body : "");

        BannerIconLoader.loadInto(iconView, iconUrl);

        setVisibility(VISIBLE);
        // bringToFront and the raised elevations put the banner above its siblings in the parent.
        bringToFront();
        setElevation(dp(24));
        card.setElevation(dp(16));
        // Reset on every call, so a repeated show slides in again from the top even if an earlier
        // slide is still running.
        card.setTranslationY(-dp(200));

        // card.animate(), so that dismiss can cancel the slide-in.
        card.animate().translationY(0f).setDuration(320).start();

        // Replaces any earlier timer, so the 5.5 seconds count from the latest show; e.g. show at
        // 0 ms and again at 3000 ms hides at 8500 ms.
        if (hideRunnable != null) removeCallbacks(hideRunnable);
        hideRunnable = this::dismiss;
        postDelayed(hideRunnable, 5500);
    }

    public void hide() {
        dismiss();
    }

    public void forceHide() {
        dismiss();
    }

    private void dismiss() {
        // An already hidden view returns without calling the close listener, so each show leads to
        // at most one close notification.
        if (getVisibility() == GONE) return;
        if (hideRunnable != null) {
            removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        // The slide-in is cancelled before the snap back, so the running animation cannot move the
        // card down again after it is hidden.
        card.animate().cancel();
        card.setTranslationY(-dp(200));
        setVisibility(GONE);
        if (closeListener != null) closeListener.onClose();
    }

    /**
     * The float result is truncated by the cast; e.g. 14 dp at density 2.625 gives 36.75, returned
     * as 36 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            getResources().getDisplayMetrics()
        );
    }
}
