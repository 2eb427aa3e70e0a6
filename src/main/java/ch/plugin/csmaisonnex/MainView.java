/*
 * Operations that MainPresenter forwards to the screen; MainActivity implements them to set up and
 * show its WebView.
 */
package ch.plugin.csmaisonnex;

public interface MainView {
    void initView();
    boolean doCheckPermissions();
    void doRequestPermissions();
    void doLoadWebSettings();
    void doSetWebChromeClient();
    void doSetWebDefaultClient();
    void doLoadUrl(String strUrl);
    void doShowWebview(boolean isShow);
}
