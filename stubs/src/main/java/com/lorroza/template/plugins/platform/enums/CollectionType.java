// Stand-in for the maker's JSON template compiler (small local interpreter).
package com.lorroza.template.plugins.platform.enums;

public enum CollectionType {
    COLLECTION_TYPE_GENERIC(1),
    COLLECTION_TYPE_PAGE(10),
    SPLASH_PAGE(11),
    TEMPLATE_PAGE(12),
    PRODUCTS(13);

    private final int code;

    CollectionType(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    public static CollectionType fromCode(int code) {
        for (CollectionType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
