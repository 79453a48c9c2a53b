package cn.daltaza.chaoxing.bean;

/**
 * One course of the user: the class it belongs to, the course itself, its name, its cover picture
 * and the user's cpi in it. fastjson reads and writes it through the getters and setters.
 */
public class Course {
    /**
     * classId is the class the user is in; id is the course itself.
     */
    private String classId;
    private String id;
    private String name;
    private String pic;
    /**
     * Only filled from the course platform; cloud-server courses leave cpi null.
     */
    private String cpi;

    /**
     * fastjson needs this to read the cached "courses" JSON back.
     */
    public Course() {
    }

    public Course(String classId, String id, String name) {
        this.classId = classId;
        this.id = id;
        this.name = name;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getCpi() {
        return cpi;
    }

    public void setCpi(String cpi) {
        this.cpi = cpi;
    }
}
