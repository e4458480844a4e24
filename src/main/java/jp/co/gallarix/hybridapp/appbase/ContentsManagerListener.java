/*
 * Receives the local server's new port when it changes on return to foreground.
 */
package jp.co.gallarix.hybridapp.appbase;

interface ContentsManagerListener {
    void onServerPortChanged(int serverPort);
}
