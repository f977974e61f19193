/*
 * Runs ChatManager.disconnect on whatever thread executes it.
 */
package app.webbridge2;

public class DisconnectTask implements Runnable {

    public final ChatManager chat;

    public DisconnectTask(ChatManager chatManager) {

        chat = chatManager;

    }

    @Override
    public void run() {

        chat.disconnect();

    }
}
