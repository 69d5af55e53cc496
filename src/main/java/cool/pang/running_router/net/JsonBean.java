/*
 * Marker interface with no members, implemented by the response beans Gson fills.
 */
package cool.pang.running_router.net;

public interface JsonBean {
}
