/*
 * Carries one banner entry as public fields with no validation: title, brief, image and link
 * addresses, and an offline value.
 */
package com.teldelor.weixiao.domian;

public class BannerBean {
    public String title;
    public String brief;
    public String image_url;
    public String link_url;
    public String offline;

    @Override
    public String toString() {
        // Quotes every field, so an unset field prints as 'null' inside quotes.
        return "BannerBean{" +
                "title='" + title + '\'' +
                ", brief='" + brief + '\'' +
                ", image_url='" + image_url + '\'' +
                ", link_url='" + link_url + '\'' +
                ", offline='" + offline + '\'' +
                '}';
    }
}
