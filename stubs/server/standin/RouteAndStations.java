/*
 * Stand-in for the app's server, for running and testing here only: the answers of the route
 * screen's endpoints (direction.bin, getmetrostation.yp for a station, addshopfeedback.yp),
 * computed from city.tsv and the request. Not part of the app.
 */
package standin;

import com.dianping.archive.DPObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The route screen's endpoints, each a static method over the city data and the request. */
final class RouteAndStations {

    /** Key of the station list in getmetrostation.yp's answer (the app's METRO_STATIONS). */
    static final int METRO_STATIONS = 9615;
    /** Key of a timetable's line abbreviation (the app's ABBR_NAME). */
    static final int ABBR_NAME = 11145;
    /** Two points nearer than this (metres) have no route. */
    private static final double SAME_POINT = 5;
    /** Metres between the points of a step's polyline. */
    private static final double POINT_SPACING = 100;

    private RouteAndStations() {
    }

    /**
     * direction.bin?srclat&amp;srclng&amp;destlat&amp;destlng&amp;navitype (3 walk, 2 drive) →
     * {Paths: [{Steps: [{Polyline "lat,lng;...", Type (the navitype), Tips, Instruction,
     * Direction}]}]}. The path runs along the city's grid: on foot first north or south, then
     * east or west; by car the other way round; then a last step "到达" the shop at the
     * destination. A missing point (0) or two points at the same place give no Paths.
     */
    static DPObject direction(CityData data, ServerStandIn.Request r) {
        double srcLat = r.doubleParam("srclat", 0);
        double srcLng = r.doubleParam("srclng", 0);
        double destLat = r.doubleParam("destlat", 0);
        double destLng = r.doubleParam("destlng", 0);
        int naviType = r.intParam("navitype", 3);
        DPObject.Editor answer = new DPObject("Direction").edit();
        if (srcLat == 0 || srcLng == 0 || destLat == 0 || destLng == 0
                || CityData.distance(srcLat, srcLng, destLat, destLng) < SAME_POINT)
            return answer.putArray("Paths", new DPObject[0]).generate();

        boolean walk = naviType != 2;
        double[] corner = walk ? new double[] { destLat, srcLng } : new double[] { srcLat, destLng };
        List<DPObject> steps = new ArrayList<DPObject>();
        String lastHeading = null;
        double[][] legs = { { srcLat, srcLng, corner[0], corner[1] }, { corner[0], corner[1], destLat, destLng } };
        for (double[] leg : legs) {
            double metres = CityData.distance(leg[0], leg[1], leg[2], leg[3]);
            if (metres < SAME_POINT)
                continue;
            String heading = leg[2] > leg[0] ? "北" : leg[2] < leg[0] ? "南" : leg[3] > leg[1] ? "东" : "西";
            String turn = lastHeading == null ? "直行" : turn(lastHeading, heading);
            String tips = (walk ? "步行" : "行驶") + Math.round(metres) + "米";
            String instruction = (lastHeading == null ? "从起点" : turn + "，") + "向" + heading + tips;
            steps.add(step(polyline(leg, metres), naviType, tips, instruction, turn));
            lastHeading = heading;
        }
        CityData.Shop shop = shopAt(data, destLat, destLng);
        String end = "到达" + (shop == null ? "终点" : shop.name);
        steps.add(step(destLat + "," + destLng, naviType, end, end, ""));
        DPObject path = new DPObject("Path").edit()
                .putArray("Steps", steps.toArray(new DPObject[steps.size()]))
                .generate();
        return answer.putArray("Paths", new DPObject[] { path }).generate();
    }

    /**
     * getmetrostation.yp?stationuid (the station's shop ID) → {METRO_STATIONS: [{Name, Timetables: [{LineName, ABBR_NAME,
     * LineColor, Target[], FirstTrainDepartureTime[], LastTrainDepartureTime[]}]}]}: the station's
     * timetable lines grouped by line in file order. An unknown station fails.
     */
    static DPObject station(CityData data, ServerStandIn.Request r) {
        int uid = r.intParam("stationuid", 0);
        Map<String, List<CityData.Timetable>> lines = new LinkedHashMap<String, List<CityData.Timetable>>();
        String name = null;
        for (CityData.Timetable t : data.timetables) {
            if (t.shopId != uid)
                continue;
            if (!lines.containsKey(t.lineName))
                lines.put(t.lineName, new ArrayList<CityData.Timetable>());
            lines.get(t.lineName).add(t);
            for (CityData.Shop s : data.shops) {
                if (s.id == t.shopId)
                    name = s.name;
            }
        }
        if (lines.isEmpty())
            throw new IllegalArgumentException("no metro station " + uid);
        List<DPObject> timetables = new ArrayList<DPObject>();
        for (List<CityData.Timetable> line : lines.values()) {
            int n = line.size();
            String[] targets = new String[n];
            String[] first = new String[n];
            String[] last = new String[n];
            for (int i = 0; i < n; i++) {
                targets[i] = line.get(i).target;
                first[i] = line.get(i).firstTrain;
                last[i] = line.get(i).lastTrain;
            }
            timetables.add(new DPObject("Timetable").edit()
                    .putString("LineName", line.get(0).lineName)
                    .putString(ABBR_NAME, line.get(0).abbr)
                    .putString("LineColor", line.get(0).lineColor)
                    .putStringArray("Target", targets)
                    .putStringArray("FirstTrainDepartureTime", first)
                    .putStringArray("LastTrainDepartureTime", last)
                    .generate());
        }
        DPObject station = new DPObject("MetroStation").edit()
                .putString("Name", name == null ? "" : name)
                .putArray("Timetables", timetables.toArray(new DPObject[timetables.size()]))
                .generate();
        return new DPObject("MetroStationResult").edit()
                .putArray(METRO_STATIONS, new DPObject[] { station })
                .generate();
    }

    private static DPObject step(String polyline, int type, String tips, String instruction, String direction) {
        return new DPObject("Step").edit()
                .putString("Polyline", polyline)
                .putInt("Type", type)
                .putString("Tips", tips)
                .putString("Instruction", instruction)
                .putString("Direction", direction)
                .generate();
    }

    /** "左转" or "右转" from one compass heading (北 南 东 西) to another at right angles. */
    private static String turn(String from, String to) {
        String order = "北东南西";
        int d = (order.indexOf(to) - order.indexOf(from) + 4) % 4;
        return d == 1 ? "右转" : d == 3 ? "左转" : "直行";
    }

    /** The leg's points, about every POINT_SPACING metres, both ends included. */
    private static String polyline(double[] leg, double metres) {
        int parts = Math.max(1, (int) Math.ceil(metres / POINT_SPACING));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= parts; i++) {
            if (i > 0)
                sb.append(';');
            sb.append(leg[0] + (leg[2] - leg[0]) * i / parts).append(',').append(leg[1] + (leg[3] - leg[1]) * i / parts);
        }
        return sb.toString();
    }

    /** The shop standing at the point (within SAME_POINT metres), or null. */
    private static CityData.Shop shopAt(CityData data, double lat, double lng) {
        for (CityData.Shop s : data.shops) {
            if (CityData.distance(lat, lng, s.lat, s.lng) < SAME_POINT)
                return s;
        }
        return null;
    }
}
