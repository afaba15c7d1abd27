/*
 * Carries the options of a tree-selection form as string parameters. toMap writes them under fixed
 * keys, and fillByFormShowParameter reads the same keys back from a parameter map.
 */
package kd.bd.macc.formplugin.profitcenter.strategy;

import java.util.HashMap;
import java.util.Map;

public class SelectParams {
    private static final String P_jsonTree ="p_jsontree";
    private static final String P_isMulti ="p_ismulti";
    private static final String P_isReturnFullName ="p_isreturnfullname";
    private static final String P_selectedNodeIds ="p_selectednodeids";

    private String jsonTree;
    private boolean isMulti;
    /**
     * Defaults to true, so it stays true when the parameter is absent.
     */
    private boolean isReturnFullName=true;
    private String selectedNodeIds;
    /**
     * Booleans become "true" or "false"; a null jsonTree or selectedNodeIds is put as a null
     * value.
     */
    public Map<String,String> toMap(){
    	Map<String,String> param = new HashMap<String, String>(4);
    	param.put(P_jsonTree, jsonTree);
    	param.put(P_isMulti, String.valueOf(isMulti));
    	param.put(P_isReturnFullName, String.valueOf(isReturnFullName));
    	param.put(P_selectedNodeIds, selectedNodeIds);
    	return param;
    }
    /**
     * Absent keys leave the current values. A boolean is true only for exactly "true", so "TRUE"
     * or "1" reads as false.
     */
    public void fillByFormShowParameter(Map<String,Object> params){
    	Object value = params.get(P_jsonTree);
    	if(value!=null) {
    		this.jsonTree = value.toString();
    	}
    	value = params.get(P_selectedNodeIds);
    	if(value!=null) {
    		this.selectedNodeIds = value.toString();
    	}
    	value = params.get(P_isMulti);
    	if(value!=null) {
    		this.isMulti = "true".equals(value.toString());
    	}
    	value = params.get(P_isReturnFullName);
    	if(value!=null) {
    		this.isReturnFullName = "true".equals(value.toString());
    	}
    }
	public String getJsonTree() {
		return jsonTree;
	}
	public void setJsonTree(String jsonTree) {
		this.jsonTree = jsonTree;
	}
	public boolean isMulti() {
		return isMulti;
	}
	public void setMulti(boolean isMulti) {
		this.isMulti = isMulti;
	}
	public boolean isReturnFullName() {
		return isReturnFullName;
	}
	public void setReturnFullName(boolean isReturnFullName) {
		this.isReturnFullName = isReturnFullName;
	}
	public String getSelectedNodeIds() {
		return selectedNodeIds;
	}
	public void setSelectedNodeIds(String selectedNodeIds) {
		this.selectedNodeIds = selectedNodeIds;
	}
    
}
