/*
 * Holds one school's id, name and region, its coordinates as strings, and its times and status as
 * ints.
 */
package com.teldelor.weixiao.domian;

/**
 * 学校的类
 */
public class SchoolBean {
    public String school_id;
    public String school_name;
    public String provice;
    public String city;
    public String longitude;
    public String latitude;
    public int createtime;
    public int modifytime;
    public int status;

}
