/*
 * Stand-in for the app's server, for running and testing here only: the answers to
 * addshopv2.yp (a new shop) and addshopfeedback.yp (a report on a shop), checked against the
 * data file and the shops added before. Not part of the app.
 */
package standin;

import com.dianping.archive.DPObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Takes new shops and reports on shops; the forms themselves are kept by the server. */
final class ShopSubmissions {

    private final CityData data;
    /** The shops added so far, as "name\taddress". */
    private final Set<String> added = ConcurrentHashMap.newKeySet();

    ShopSubmissions(CityData data) {
        this.data = data;
    }

    /**
     * addshopv2.yp (form shopname, address, categoryid, phone, lat, lng, businesshours, ...) →
     * "SimpleMsg" {Content}. Refused when the name or address is empty, the category is none of
     * the data's, or a shop of that name stands at that address already (in the data or added
     * before).
     */
    DPObject add(ServerStandIn.Request r) throws ServerStandIn.Refused {
        String name = trim(r.param("shopname"));
        String address = trim(r.param("address"));
        if (name.isEmpty() || address.isEmpty())
            throw new ServerStandIn.Refused("商户名和地址不能为空");
        if (category(r.intParam("categoryid", 0)) == null)
            throw new ServerStandIn.Refused("请选择正确的频道分类");
        for (CityData.Shop shop : data.shops) {
            if (shop.name.equals(name) && shop.address.equals(address))
                throw new ServerStandIn.Refused("该商户已存在：" + name + "（" + address + "）");
        }
        if (!added.add(name + "\t" + address))
            throw new ServerStandIn.Refused("该商户已提交过，正在审核中");
        return content("「" + name + "」添加成功，经工作人员审核通过后，该商户即可被大家搜索！");
    }

    /**
     * addshopfeedback.yp?flag&amp;shopid (any flag; the form holds what is reported) →
     * "SimpleMsg" {Content}. Refused when the shop is none of the data's.
     */
    DPObject feedback(ServerStandIn.Request r) throws ServerStandIn.Refused {
        int id = r.intParam("shopid", 0);
        for (CityData.Shop shop : data.shops) {
            if (shop.id == id)
                return content("感谢您对「" + shop.name + "」的报错，我们会尽快核实处理！");
        }
        throw new ServerStandIn.Refused("没有找到这家商户");
    }

    private CityData.Category category(int id) {
        for (CityData.Category c : data.categories) {
            if (c.id == id)
                return c;
        }
        return null;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static DPObject content(String text) {
        return new DPObject("SimpleMsg").edit().putString("Content", text).generate();
    }
}
