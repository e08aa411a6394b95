package com.mivaria.operate.component;

/**
 * A full-screen page that can offer a way straight back to the game: when enabled, the bar's
 * close action leaves the page whatever its history.
 */
public class HtmlFullScreenBackGameFragment extends HtmlFullScreenFragment {

    /**
     * Off here; a subclass overrides this to turn it on.
     */
    public boolean isBackToGameEnabled() {
        return false;
    }

    @Override
    public void setupWebView() {
        super.setupWebView();
        if (isBackToGameEnabled()) {
            // This runs after super.setupWebView(), so it is the last close action set on the bar.
            navigation.closeAction(v -> closeFragment());
        }
    }
}
