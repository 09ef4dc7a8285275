/*
 * Holds one labelled option or category: an id, a display name, a count and the resources listed
 * under it. Four static factories return fixed option lists for selection controls. inflateByJson
 * builds categories from a server reply and puts one extra entry in front, and
 * inflateByJsonPageCount reads the page total from a reply. getSortInstance joins the names of a
 * category's resources into one line for display.
 */
package pj.romshop.bean;

import java.net.URLDecoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortBean {

	/**
	 * Three spaces, placed between resource names by getSortInstance.
	 */
	public static final String SPACE_BAR = "   ";
	
	public int sortid;
	public String sortname;
	/**
	 * No factory or parser shown here sets this; it appears only in toString.
	 */
	public int count;
	// resources listed under this category
	public SoftBean[] resourceBeans;
	
	
	public SortBean(){}
	
	/**
	 * Only sortid is stored; sortname, count and resourceBeans keep their defaults.
	 */
	public SortBean(int typeSorG,int sortid){
		this.sortid = sortid;
	}

	/**
	 * @return Vector<SortBean>
	 */
	public static Vector<SortBean> createSortBean()
	{
		// Ids run 1 to 4 in list order, so index i holds sortid i+1.
		Vector<SortBean> vecSortBean = new Vector<SortBean>();
		SortBean sortbean;
		//建立xml中搜索页面下拉框中的数据
		sortbean = new SortBean();
		sortbean.sortid = 1;
		sortbean.sortname = "最新";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 2;
		sortbean.sortname = "人气";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 3;
		sortbean.sortname = "评分";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 4;
		sortbean.sortname = "大小";
		vecSortBean.add(sortbean);
		
		return vecSortBean;
	}
	
	public static Vector<SortBean> createRangeBean()
	{
		// Four time-range options built the same way, again with ids 1 to 4 in list order.
		Vector<SortBean> vecSortBean = new Vector<SortBean>();
		SortBean sortbean;
		//建立xml中搜索页面下拉框中的数据
		sortbean = new SortBean();
		sortbean.sortid = 1;
		sortbean.sortname = "当日";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 2;
		sortbean.sortname = "本周";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 3;
		sortbean.sortname = "本月";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 4;
		sortbean.sortname = "历史";
		vecSortBean.add(sortbean);
		
		return vecSortBean;
	}
	
	public static Vector<SortBean> createRomSortBean()
	{
		// Seven entries whose ids start at 0, so here index i holds sortid i, unlike the other
		// factories.
		Vector<SortBean> vecSortBean = new Vector<SortBean>();
		SortBean sortbean;
		//建立xml中搜索页面下拉框中的数据
		sortbean = new SortBean();
		sortbean.sortid = 0;
		sortbean.sortname = "全部";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 1;
		sortbean.sortname = "官方";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 2;
		sortbean.sortname = "美化";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 3;
		sortbean.sortname = "流畅";
		vecSortBean.add(sortbean);

		sortbean = new SortBean();
		sortbean.sortid = 4;
		sortbean.sortname = "精简";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 5;
		sortbean.sortname = "CM";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 6;
		sortbean.sortname = "品牌";
		vecSortBean.add(sortbean);
		
		return vecSortBean;
	}
	
	public static Vector<SortBean> createRomOrderBean()
	{
		// The ids are 1 to 4 as in createSortBean, but the labels come in another order, so one id
		// means different labels in the two lists: the label createSortBean gives id 3 is id 1
		// here.
		Vector<SortBean> vecSortBean = new Vector<SortBean>();
		SortBean sortbean;
		//rom专题详情页面的排序方式
		sortbean = new SortBean();
		sortbean.sortid = 1;
		sortbean.sortname = "评分";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 2;
		sortbean.sortname = "最新";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 3;
		sortbean.sortname = "人气";
		vecSortBean.add(sortbean);
		
		sortbean = new SortBean();
		sortbean.sortid = 4;
		sortbean.sortname = "大小";
		vecSortBean.add(sortbean);
		
		return vecSortBean;
	}
	
	
	
	/**
	 * @param strJson
	 * @return int
	 */
	public static int inflateByJsonPageCount(String strJson){
		// Stays 0 when the text does not parse or has no integer "totalpage"; the exception is
		// printed, not thrown. For example {"totalpage":5} gives 5.
		int iCount = 0;
		try {
			JSONObject jsonObjTotal = new JSONObject(strJson);
			 iCount = jsonObjTotal.getInt("totalpage");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return iCount;
	}
	
	/**
	 * @param strJson
	 * @param typeSorG
	 * @return Vector<SortBean>
	 */
	public static Vector<SortBean> inflateByJson(String strJson, int typeSorG)
	{
		Vector<SortBean> vecSortBean = new Vector<SortBean>();
		
		// This entry with sortid -1 always comes first, so the result is never empty and server
		// categories start at index 1.
		SortBean sortAll = new SortBean();
		sortAll.sortid = -1;
		sortAll.sortname = "全部";
		
		vecSortBean.add(sortAll);
		
		try {
			JSONObject jsonObj_SortList = new JSONObject(strJson);
			// Any "code" other than 1 leaves the list holding only the leading -1 entry.
			if(jsonObj_SortList.getInt("code") == 1)
			{
				JSONArray jsonArr_result = jsonObj_SortList.getJSONArray("result");
				int iResultCount = jsonArr_result.length();
				for(int i=0; i<iResultCount; i++)
				{
					SortBean sortbean = new SortBean();
					JSONObject jsonObj = jsonArr_result.getJSONObject(i);
					sortbean.sortid = jsonObj.getInt("sortid");
					// sortname arrives URL-encoded
					sortbean.sortname = URLDecoder.decode(jsonObj.getString("sortname"));
					// A missing, JSON-null or non-array "resource" leaves resourceBeans null,
					// which getSortInstance treats as having no names.
					if(!jsonObj.isNull("resource"))
					{
						Object tmpObj = jsonObj.get("resource");
						if(tmpObj instanceof JSONArray)
						{
							sortbean.resourceBeans = SoftBean.inflateSortSimpleBean((JSONArray) tmpObj);
						}
					}
					
					vecSortBean.add(sortbean);
				}
			}
		} catch (JSONException e) {
			// Entries parsed before the failing one stay in the list, and the partial list is
			// returned.
			e.printStackTrace();
		}
		
		return vecSortBean;
	}
	
	public String toString()
	{
		String sortStr = null;
		sortStr = "id["+sortid+"]name["+sortname+"]count["+count+"]";
		
		return sortStr;
	}
	
	public String getSortInstance(){
		String strRslt = null;
		// Returns null rather than an empty string when there are no resources. Names "A" and "B"
		// give "A   B". A null or empty first name leaves strRslt null or empty, so the next name
		// starts the line with no separator.
		if(resourceBeans != null && resourceBeans.length > 0){
			for(int i=0;i<resourceBeans.length;i++){
				String strSoftName = resourceBeans[i].name;
				if(strRslt != null && strRslt.length() > 0){
					strRslt += SPACE_BAR + strSoftName;
				}else{
					strRslt = strSoftName;
				}
			}
		}
		return strRslt;
	}
}
