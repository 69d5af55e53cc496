/*
 * Common reply fields from the JSON API: an error number and a message.
 */
package cool.pang.running_router.net;

public class BaseNetBean implements JsonBean {
    public int errno;
    public String msg;
}
