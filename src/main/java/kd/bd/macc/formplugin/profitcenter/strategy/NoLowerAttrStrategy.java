/*
 * Returns no requested columns, so a TypeSelectStrategy subclass expands base data over every
 * field of the referenced type.
 */
package kd.bd.macc.formplugin.profitcenter.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.property.BasedataProp;

public class NoLowerAttrStrategy  extends DefaultSelectStrategy{
    
	@Override
	public Set<String> getNeedColsOfBaseData(String baseDataNo) {
		return null;
	}
   @Override
	public Set<String> getNeedColsOfBaseData(String baseDataNo,BasedataProp basedataProp ) {
	   	Set<String> cols = new HashSet<String>();
	   	return cols;
   }
}
