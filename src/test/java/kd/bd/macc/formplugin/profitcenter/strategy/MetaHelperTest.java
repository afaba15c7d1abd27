package kd.bd.macc.formplugin.profitcenter.strategy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bd.macc.TestData;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;

/** The field tree of the test bill fm_testbill (src/test/resources/metadata). */
public class MetaHelperTest {
    /** Node ids of a JSON tree, parents before children. */
    public static List<String> ids(String json) {
        List<String> ids = new ArrayList<>();
        walk(JSON.parseObject(json, TreeNode.class), ids);
        return ids;
    }

    private static void walk(TreeNode node, List<String> ids) {
        ids.add(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(c -> walk(c, ids));
        }
    }

    @Test
    void treeRules() {
        TestData.reset();
        // default: every kind, entries by prefix, sub-entry under its entry; hidden names,
        // multi-select base data and fields without a column left out
        MetaHelper all = new MetaHelper("fm_testbill");
        String json = all.buildTree2JSON();
        assertEquals(List.of("0", "billno", "bizdate", "amount", "org", "handler", "auxpty", "profitcenter",
                "billentry", "billentry.material", "billentry.qty", "billentry.entrypc", "subentry",
                "billentry.subentry.subpc", "linkentry", "linkentry.srcorg"), ids(json));
        assertTrue(json.contains("\"parentid\":\"subentry\""));
        all.setFormulaCall(true);
        all.setExistFields(Set.of("billno", "subpc"));
        List<String> formula = ids(all.buildTree2JSON());
        assertTrue(formula.contains("creator"));
        assertFalse(formula.contains("billno") || formula.contains("billentry.subentry.subpc"));
        // a limiting type: same kind only (decimals together), link entries dropped; base data
        // fields pass too except under a date limit; shown sub-fields list the base data's fields
        assertEquals(List.of("0", "bizdate", "billentry", "subentry"),
                ids(new MetaHelper(new TypeSelectStrategy(new DateTimeProp()), "fm_testbill").buildTree2JSON()));
        List<String> amount = ids(new MetaHelper(new TypeSelectStrategy(new AmountProp()), "fm_testbill").buildTree2JSON());
        assertTrue(amount.containsAll(List.of("amount", "billentry.qty", "org", "billentry.material")));
        assertFalse(amount.contains("bizdate") || amount.contains("billno") || amount.contains("linkentry"));
        TypeSelectStrategy anyBase = new TypeSelectStrategy(new BasedataProp());
        anyBase.setShowSubInfo(true);
        List<String> sub = ids(new MetaHelper(anyBase, "fm_material").buildTree2JSON());
        assertTrue(sub.containsAll(List.of("useorg", "useorg.number", "profitcenter.status")));
        // the outer entry's own fields all mapped: the sub-entry still hangs under its node
        MetaHelper nested = new MetaHelper("fm_testbill");
        nested.setExistFields(Set.of("material", "qty", "entrypc"));
        assertTrue(ids(nested.buildTree2JSON()).containsAll(List.of("billentry", "subentry", "billentry.subentry.subpc")));
        MetaHelper second = new MetaHelper("fm_testbill");
        second.setSecondDevelop(true);
        assertEquals(List.of("0"), ids(second.buildTree2JSON()));
        KDBizException e = assertThrows(KDBizException.class, () -> new MetaHelper("fm_none"));
        assertEquals("MetaHelper传入的实体对象不能为空。", e.getMessage());
    }
}
