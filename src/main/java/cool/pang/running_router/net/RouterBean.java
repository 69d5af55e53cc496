/*
 * One router entry in a ranking list as parsed from JSON, plus a local flag marking a placeholder
 * row.
 */
package cool.pang.running_router.net;

public class RouterBean implements JsonBean {
    public String model;
    public String logo;
    public int score;
    public int rank;
    public int status;

    public boolean isEmpty = false;

    public RouterBean(boolean isEmpty) {
        this.isEmpty = isEmpty;
    }

    /**
     * True only when status is exactly 1.
     */
    public boolean isMineDevice() {
        return this.status == 1;
    }

    public boolean isEmpty() {
        return this.isEmpty;
    }

}
