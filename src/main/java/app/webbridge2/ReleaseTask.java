/*
 * Restarts the chat connection of the listener's ChatManager by calling disconnect and then
 * connect on it.
 */
package app.webbridge2;

// 断开并重新连接聊天的任务类
public class ReleaseTask implements Runnable {
    
    @Override
    public void run() {
        ChatManager host = this.owner.chatManager;
         
        host.disconnect();
        host.connect();
    }

    public ReleaseTask(ChatManager.ChatSocketListener task) {
        this.owner = task;
    }
    public final ChatManager.ChatSocketListener owner;
}
