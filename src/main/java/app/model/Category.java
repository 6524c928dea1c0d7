package app.model;

/** A product category node; pid is the parent's id, 0 at the top. */
public class Category {
    private String name;
    private int id;
    private int pid;

    public Category(String name, int id, int pid) {
        this.name = name;
        this.id = id;
        this.pid = pid;
    }

    public String getName() { return name; }

    public int getId() { return id; }

    public int getPid() { return pid; }
}
