/*
 * A plain holder for an occupation classification's row id, numeric code and title, with setters
 * for all three but getters for code and title only.
 */
package news.squawker.database;

/**
 * An occupation classification: its code and title.
 */
public class Classif {
    private long id;
    private int code;
    private String title;

    public Classif() {
    }

    public Classif(int code, String title) {
        this.code = code;
        this.title = title;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
