package kd.bd.macc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Permission items checked before the operations of lists and bills: the item id and its name.
 */
public enum PermitItemEnum {
    ITEM_NEW("47156aff000000ac", "新增"),
    ITEM_COPY("5cad0001000000ac", "复制"),
    ITEM_SAVE("5cad0002000000ac", "保存"),
    ITEM_MODIFY("5cad0003000000ac", "修改"),
    ITEM_DELETE("5cad0004000000ac", "删除"),
    ITEM_SUBMIT("5cad0005000000ac", "提交"),
    ITEM_UNSUBMIT("5cad0006000000ac", "撤销"),
    ITEM_AUDIT("5cad0007000000ac", "审核"),
    ITEM_UNAUDIT("5cad0008000000ac", "反审核"),
    ITEM_MATALLOC_IMPORT("5cad0009000000ac", "引入"),
    ITEM_MATALLOC_EXPORT("5cad000a000000ac", "引出"),
    ITEM_DISABLE("5cad000b000000ac", "禁用"),
    ITEM_ENABLE("5cad000c000000ac", "启用"),
    ITEM_VIEW("47150e89000000ac", "查看");

    private final String key;
    private final String name;

    PermitItemEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /** The permission item id. */
    public String getKey() {
        return key;
    }

    /** The localized name of the item with that id, or null for an unknown id. */
    public static String getDesc(String key) {
        for (PermitItemEnum item : values()) {
            if (item.key.equals(key)) {
                return ResManager.loadKDString(item.name, "PermitItemEnum_" + item.name(), "bd-macc-common");
            }
        }
        return null;
    }
}
