/*
 * Holds one ROM's detail scores and feature texts parsed from a JSON reply. initInfoBean fills the
 * given bean, or a new one when null is passed. editor_score is read from result itself and every
 * other field from its nested rom_info object. The number fields are required, while most text
 * fields fall back to "" when null or absent.
 */
package pj.romshop.romdetail;

import org.json.JSONException;
import org.json.JSONObject;

class DetailInfoBean {
	public double editor_info;
	public String rom_info;
	public String rom_type;
	public String camera_info;
	public double stable_info;
	public String ram_info;
	public String wifi_info;
	public double smooth_info;
	public String root_info;
	public String signal_info;
	public double beauti_info;
	public String process_info;
	public String call_info;
	public double battery_info;
	public String soft_info;
	public String bluetooth_info;
	
	/**
	 * 通过Json初始化
	 * @param jsonStr
	 */
	public static DetailInfoBean initInfoBean(String jsonStr, DetailInfoBean bean) throws JSONException{
		// When an existing bean is passed, its fields are overwritten in place and the same object
		// is returned.
		if(bean==null){
			bean = new DetailInfoBean();
		}
		try {
			JSONObject obj = new JSONObject(jsonStr);
			int code = obj.getInt("code");
			// When code is not 1 nothing is read, so the bean comes back as passed in, or with
			// null strings and 0 scores if it was just created.
			if(code == 1){
				obj = obj.getJSONObject("result");
				bean.editor_info = obj.getDouble("editor_score");
				// obj now points at rom_info, so every key after this one is looked up there, not
				// in result.
				obj = obj.getJSONObject("rom_info");
				// isNull is true both for a JSON null and for a missing key, so these optional
				// texts fall back to "" in either case.
				if(!obj.isNull("occupied")){
					bean.rom_info = obj.getString("occupied");
				}else{
					bean.rom_info = "";
				}
				
				// typename and signal, unlike the other texts, have no fallback and throw when
				// missing.
				bean.rom_type = obj.getString("typename");
				
				if(!obj.isNull("camera")){
					bean.camera_info = obj.getString("camera");
				}else{
					bean.camera_info = "";
				}
				
				bean.stable_info = obj.getDouble("stability");
				if(!obj.isNull("ramoccupied")){
					bean.ram_info = obj.getString("ramoccupied");
				}else{
					bean.ram_info = "";
				}
				
				if(!obj.isNull("wift")){
					bean.wifi_info = obj.getString("wift");
				}else{
					bean.wifi_info = "";
				}
				
				bean.smooth_info = obj.getDouble("fluency");
				
				if(!obj.isNull("isroot")){
					bean.root_info = obj.getString("isroot");
				}else{
					bean.root_info = "";
				}
				
				bean.signal_info = obj.getString("signal");
				
				bean.beauti_info = obj.getDouble("beautify");
				
				if(!obj.isNull("process")){
					bean.process_info = obj.getString("process");
				}else{
					bean.process_info = "";
				}
				
				if(!obj.isNull("phone")){
					bean.call_info = obj.getString("phone");
				}else{
					bean.call_info = "";
				}
				bean.battery_info = obj.getDouble("powerSaving");
				if(!obj.isNull("customize")){
					bean.soft_info = obj.getString("customize");
				}else{
					bean.soft_info = "";
				}
				if(!obj.isNull("bluetooth")){
					bean.bluetooth_info = obj.getString("bluetooth");
				}else{
					bean.bluetooth_info = "";
				}
			}
		} catch (JSONException e) {
			// A missing required key stops parsing there, leaving the remaining fields as they
			// were, so the error goes on to the caller.
			e.printStackTrace();
			throw e;
		}
		
		return bean;
	}
}
