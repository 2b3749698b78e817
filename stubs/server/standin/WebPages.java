/*
 * Part of the stand-in for the app's server, for running and testing here only: the web pages the
 * app opens in its web screen, plain HTML computed from the data file. Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The shop pages: /shop/&lt;ID&gt; (name, category, address, phone as a tel: link, hours, and the
 * sign-in links of the three services, which come back to this page) and /park/&lt;ID&gt;?latitude
 * &amp;longitude (a car park's price, hours, address and its distance from that point). An unknown
 * shop, or a /park/ page of a shop that is no car park, answers 404 with a short page.
 */
final class WebPages implements HttpHandler {

    private final CityData data;

    private WebPages(CityData data) {
        this.data = data;
    }

    /** Serves the pages on the server under /shop/ and /park/. */
    static void register(HttpServer server, CityData data) {
        WebPages pages = new WebPages(data);
        server.createContext("/shop/", pages);
        server.createContext("/park/", pages);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = ServerStandIn.decodeForm(exchange.getRequestURI().getRawQuery());
            CityData.Shop shop = shop(path.substring(path.lastIndexOf('/') + 1));
            String self = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
            String page = null;
            if (shop != null && path.startsWith("/shop/")) {
                page = shopPage(shop, self);
            } else if (shop != null && !shop.parkingPrice.isEmpty()) {
                page = parkPage(shop, query);
            }
            send(exchange, page == null ? 404 : 200, page == null ? page("没有找到", "<p>没有找到这个页面</p>") : page);
        } catch (Exception ex) {
            ex.printStackTrace();
            send(exchange, 500, page("出错了", "<p>服务暂时不可用</p>"));
        } finally {
            exchange.close();
        }
    }

    private CityData.Shop shop(String id) {
        for (CityData.Shop shop : data.shops) {
            if (String.valueOf(shop.id).equals(id))
                return shop;
        }
        return null;
    }

    private static String shopPage(CityData.Shop shop, String self) throws IOException {
        String back = URLEncoder.encode(self + "?", "UTF-8");
        String name = shop.branchName.isEmpty() ? shop.name : shop.name + "(" + shop.branchName + ")";
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(escape(name)).append("</h1>")
                .append("<p>").append(escape(shop.categoryName)).append("</p>")
                .append("<p>地址：").append(escape(shop.address)).append("</p>");
        if (!shop.phoneNo.isEmpty())
            body.append("<p>电话：<a href=\"tel:").append(escape(shop.phoneNo)).append("\">")
                    .append(escape(shop.phoneNo)).append("</a></p>");
        body.append("<p>营业时间：").append(escape(shop.businessHour)).append("</p>")
                .append("<p>登录：<a href=\"dianping://sinassologin?app_key=standin&amp;type=1&amp;ssourl=")
                .append(back).append("\">微博</a> <a href=\"dianping://qzonessologin?app_key=standin")
                .append("&amp;scope=get_user_info&amp;ssourl=").append(back)
                .append("\">QQ</a> <a href=\"dianping://wxssologin?scope=snsapi_userinfo&amp;callback=")
                .append(back).append("\">微信</a></p>");
        return page(name, body.toString());
    }

    private static String parkPage(CityData.Shop shop, Map<String, String> query) {
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(escape(shop.name)).append("</h1>")
                .append("<p>收费：").append(escape(shop.parkingPrice)).append("</p>")
                .append("<p>开放时间：").append(escape(shop.businessHour)).append("</p>")
                .append("<p>地址：").append(escape(shop.address)).append("</p>");
        try {
            double lat = Double.parseDouble(query.get("latitude"));
            double lng = Double.parseDouble(query.get("longitude"));
            body.append("<p>距您约").append(Math.round(CityData.distance(lat, lng, shop.lat, shop.lng)))
                    .append("米</p>");
        } catch (RuntimeException noPoint) {
            // no (or no readable) point given: no distance
        }
        return page(shop.name + "停车信息", body.toString());
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
