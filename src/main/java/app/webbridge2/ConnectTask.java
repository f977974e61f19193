/*
 * Runs ChatManager.connect on whatever thread executes it and ignores the result.
 */
package app.webbridge2;

public class ConnectTask
        implements Runnable {

    public final ChatManager chat;

    public ConnectTask(ChatManager chatManager) {

        chat = chatManager;

    }

    @Override
    public void run() {

        chat.connect();

    }

}
