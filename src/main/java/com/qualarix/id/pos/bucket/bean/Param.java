/*
 * Carries named values in a map alongside a Bucket of tables; both start empty, not null, and
 * setters may replace them.
 */
package com.qualarix.id.pos.bucket.bean;

import java.util.HashMap;
import java.util.Map;

public class Param {

	Map<String, Object> mapParam = new HashMap<String, Object>();
	Bucket bucketParam = new Bucket();
	public Map<String, Object> getMapParam() {
		return mapParam;
	}
	public void setMapParam(Map<String, Object> mapParam) {
		this.mapParam = mapParam;
	}
	public Bucket getBucketParam() {
		return bucketParam;
	}
	public void setBucketParam(Bucket bucketParam) {
		this.bucketParam = bucketParam;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		
		// Writes one "key : value" line per entry, in unspecified HashMap order; an empty map
		// gives an empty string.
		for(String key : mapParam.keySet()){
			sb.append(key).append(" : ").append(mapParam.get(key)).append("\n");
		}
		return sb.toString();
	}
}
