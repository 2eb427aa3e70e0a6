/*
 * Forwards each call unchanged to the MainView given at construction, so MainActivity drives its
 * own setup through it. It keeps no state besides that view, and calls run in the order the caller
 * makes them.
 */
package ch.plugin.csmaisonnex;

public class MainPresenter {
    private MainView mainView;
    public MainPresenter(MainView view){
        mainView = view;
    }

    public void initView(){
        mainView.initView();
    }

    public boolean doCheckPermissions() {
        return mainView.doCheckPermissions();
    }

    public void doRequestPermissions(){
        mainView.doRequestPermissions();
    }

    public void doLoadWebSettings(){
        mainView.doLoadWebSettings();
    }

    public void doSetWebChromeClient(){
        mainView.doSetWebChromeClient();
    }

    public void doSetWebDefaultClient(){
        mainView.doSetWebDefaultClient();
    }

    public void doLoadUrl(String strUrl){
        mainView.doLoadUrl(strUrl);
    }

    public void doShowWebview(boolean isShow){
        mainView.doShowWebview(isShow);
    }


}
