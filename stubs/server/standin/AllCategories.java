/*
 * Stand-in for the app's server, for running and testing here only: the answer to
 * getallcategories.yp, computed from the data file's categories. Not part of the app.
 */
package standin;

import com.dianping.archive.DPObject;

import java.util.ArrayList;
import java.util.List;

/** getallcategories.yp: the whole category tree of the data file. */
final class AllCategories {

    private AllCategories() {
    }

    /**
     * DPObject[] "Category" {ID, ParentID, Name}: the categories with positive IDs (the negative
     * ones are the home screen's), each group (ParentID 0) followed by its children in file
     * order; a group without children is left out.
     */
    static DPObject[] answer(CityData data) {
        List<DPObject> out = new ArrayList<DPObject>();
        for (CityData.Category group : data.categories) {
            if (group.id <= 0 || group.parentId != 0)
                continue;
            List<DPObject> children = new ArrayList<DPObject>();
            for (CityData.Category child : group.children)
                children.add(ServerStandIn.category(child));
            if (children.isEmpty())
                continue;
            out.add(ServerStandIn.category(group));
            out.addAll(children);
        }
        return out.toArray(new DPObject[out.size()]);
    }
}
