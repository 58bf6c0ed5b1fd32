/*
 * Decides whether the current tenant was created late enough to get a feature. The tenant must be
 * created at or after the feature's release date, and the version of the product recorded at
 * creation must be strictly higher than the feature's version. isNewTenantByFeature reads the
 * tenant through RequestContext and AccountUtils. It splits version strings with getVersionArray
 * and orders them with compareVersion. A Boolean stored in the tenant's system properties, keyed
 * by the version number followed by the date string, overrides the computed answer.
 */
package kd.bos.newfeature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.login.utils.DateUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

public class TenantService {
	
	public static final int LE = -1;
	
	public static final int GE = 1;
	
	public static final int EQ = 0;
	/**
	 * 是否为新租户，判断星空基础平台
	 * @param versionDateString
	 * @param versionNumber  版本号，如 5.2
	 * @return
	 */
	public static boolean isNewTenantByFeatureOFCosmic(String versionDateString, String versionNumber) {
		// Delegates with the fixed product key "cosmic_bos", looked up in the tenant's
		// create-version map.
		return isNewTenantByFeature(versionDateString, versionNumber, "cosmic_bos");
	}
	
	/**
	 * 是否为新租户，判断某个产品
	 * @param versionDateString
	 * @param versionNumber
	 * @param productNumber
	 * @return
	 */
	public static boolean isNewTenantByFeature(String versionDateString, String versionNumber, String productNumber) {
		boolean isNewTenant = false;
		Date versionDate = null;
		if(StringUtils.isNotEmpty(versionDateString)) {
			versionDate = DateUtils.parseDate(versionDateString);
		}
		if(versionDate != null && StringUtils.isNotEmpty(versionNumber)) {
			//优先读取租户系统属性中已设置的结果
			Boolean isok = SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(),versionNumber+versionDateString, null);
			if(isok != null) {
				return isok;
			}
			TenantInfo tenantInfo = AccountUtils.getTenantByid(RequestContext.get().getTenantId());
			if(tenantInfo != null && tenantInfo.getCreateTime() != null) {
				boolean dateOk = false;
				if(tenantInfo.getCreateTime() >= versionDate.getTime()) {//租户新建日期大于新功能发布日期，或新日期大于的话说明在新功能之后建立的，新功能就可以用了
					dateOk = true;
				}
				String currentVersion = "";
				if(tenantInfo.getCreateVersion() != null) {
					currentVersion = (String) tenantInfo.getCreateVersion().get(productNumber);
				}
				if(dateOk && StringUtils.isNotEmpty(currentVersion)) {
					List<Integer> featureVersionArray = getVersionArray(versionNumber);
					List<Integer> cosmicArray = getVersionArray(currentVersion);
					if(cosmicArray != null && cosmicArray.size() > 0) {
						// This is negative only when the feature's version is below the tenant's.
						// For example, feature 5.2 against created 5.3.1 compares [5,2] with
						// [5,3,1], which differ at index 1 with 2 < 3, so the tenant is new. An
						// equal 5.2 gives EQ, and the tenant is not new.
						if(compareVersion(featureVersionArray, cosmicArray) < 0) {
							isNewTenant = true;
						}
					}
				}
			}
		}
		return isNewTenant;
	}
	
	//如果第一版本比二高就大于0，以第一个数字为标准
	public static int compareVersion(List<Integer> firstList, List<Integer> secondList) {
		int result = LE;
		if(firstList == null || secondList == null) {
			return result;
		}
		// Only the common prefix is compared; if it matches, the longer list ranks higher, so
		// [5,2,1] is GE against [5,2]. A null list gives LE, and so does an empty one, because the
		// loop never runs and result keeps its initial value.
		int length = firstList.size() > secondList.size() ? secondList.size() : firstList.size();
		for(int i=0; i < length; i++) {
			if(firstList.get(i) > secondList.get(i)) {
				result = GE;
				break;
			}else if(!firstList.get(i).equals(secondList.get(i))) {
				result = LE;
				break;
			}else {
				result = EQ;
			}
		}
		if(EQ == result && firstList.size() != secondList.size()) {
			if(firstList.size() > secondList.size()) {
				result = GE;
			}else {
				result = LE;
			}
		}
		return result;
	}
	
	/**
	 * 拆分数字
	 * @param versionNumber
	 * @return
	 */
	public static List<Integer> getVersionArray(String versionNumber){
		// Each run of characters accepted by isNumericString becomes one integer, and any other
		// character ends the run, so "5.2.10" yields [5, 2, 10]. A null or empty input gives an
		// empty list.
		List<Integer> list = new ArrayList<>();
		if(StringUtils.isNotEmpty(versionNumber)) {
			StringBuilder temp = null;
			for(int i = 0; i < versionNumber.length(); i++) {
				if(temp == null) {
					temp = new StringBuilder();
				}
				String currentS = versionNumber.substring(i, i+1);
				if(StringUtils.isNumericString(currentS)) {
					temp.append(currentS);
				}else {
					if(StringUtils.isNumericString(temp.toString())) {
						list.add(Integer.parseInt(temp.toString()));
						temp = null;
					}else {
						temp = null;
					}
				}
			}
			if(temp != null && StringUtils.isNumericString(temp.toString())) {
				list.add(Integer.parseInt(temp.toString()));
			}
		}
		return list;
	}
}
