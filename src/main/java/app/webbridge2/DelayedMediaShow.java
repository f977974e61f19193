package app.webbridge2;

public class DelayedMediaShow implements Runnable {
    public final AppController owner;
    public final String url;
    public final boolean flag;
    public DelayedMediaShow(AppController owner, String url, boolean flag) {
        this.owner = owner;
        this.url = url;
        this.flag = flag;
    }
    @Override
    public void run() {
        try {
            Thread.sleep(200);
        } catch (Throwable e) {

        }
        this.owner.handler.post(new MediaShowRunnable(this));
    }
}
