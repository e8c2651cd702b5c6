/*
 * Maps each backend service area to its URL path prefix. Each ApiCommand copies the prefix of its
 * chosen entry when it is constructed.
 */
package com.telnelia.cuxiaopeiyin.api.points;

public enum ApiPath {
    BASE_API("/biz/base/api"),
    RESOURCE_API("/resource/api"),
    RESOURCE_OLD_API("/resource/old/api"),
    BASE("/biz/base"),
    PRODUCT("/biz/product"),
    BASE_PAY("/biz/pay/api"),
    RIGHTS("/biz/rights");

    private final String path;

    ApiPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
