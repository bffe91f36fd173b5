/*
 * Stores, looks up and removes favourite station pairs in Realm. Adding requires both station ids
 * to exist among stored stations and copies their names into the favourite. Lookups by pair match
 * the fromId and toId fields, while getFavouriteRoute matches the joined string id. Writes open
 * and commit their own transactions, so callers must not already be inside one.
 */
package lv.welsalix.pasazieruvilciens.util;

import io.realm.Realm;

import java.util.List;

import lv.welsalix.pasazieruvilciens.database.FavouriteRoute;
import lv.welsalix.pasazieruvilciens.database.Station;

public class FavouritesUtil {

    /**
     * Returns false without writing when either station is missing; adding the same pair again
     * overwrites the stored favourite, since the id repeats.
     */
    public static boolean addFavourite(int fromId, int toId, Realm realm) {

        String from_name, to_name;

        Station from_st = realm.where(Station.class).equalTo("id", fromId).findFirst();
        if (from_st != null) {
            from_name = from_st.getName();
        } else {
            return false;
        }
        Station to_st = realm.where(Station.class).equalTo("id", toId).findFirst();
        if (to_st != null) {
            to_name = to_st.getName();
        } else {
            return false;
        }

        realm.beginTransaction();
        FavouriteRoute favRoute = new FavouriteRoute();
        // The id is the two ids joined with a dash, so 1 to 11 ("1-11") and 11 to 1 ("11-1") differ.
        String fav_id = fromId + "-" + toId;
        favRoute.setId(fav_id);
        favRoute.setFromId(fromId);
        favRoute.setToId(toId);
        favRoute.setFromName(from_name);
        favRoute.setToName(to_name);
        realm.copyToRealmOrUpdate(favRoute);
        realm.commitTransaction();
        return true;
    }

    public static List<FavouriteRoute> getFavRoutes(Realm realm){
        return realm.where(FavouriteRoute.class).findAll();
    }

    /**
     * Matches by the two station ids, not by the stored id.
     */
    public static boolean isFavourite(int fromId, int toId, Realm realm) {
        return findFavourite(fromId, toId, realm) != null;
    }

    private static FavouriteRoute findFavourite(int fromId, int toId, Realm realm) {
        return realm.where(FavouriteRoute.class).equalTo("fromId", fromId).equalTo("toId", toId).findFirst();
    }

    public static FavouriteRoute getFavouriteRoute(String favId, Realm realm) {
        return realm.where(FavouriteRoute.class).equalTo("id", favId).findFirst();
    }


    /**
     * Returns true even when no favourite matched, so the result does not show whether anything
     * was deleted.
     */
    public static boolean deleteFavourite(int fromId, int toId, Realm realm) {
        //remove from db
        FavouriteRoute favRoute = findFavourite(fromId, toId, realm);

        return deleteFavourite(favRoute, realm);
    }

    /**
     * A null favourite skips the transaction entirely.
     */
    public static boolean deleteFavourite(FavouriteRoute fav, Realm realm) {
        if(fav != null) {
            realm.beginTransaction();
            fav.deleteFromRealm();
            realm.copyToRealmOrUpdate(fav);
            realm.commitTransaction();
        }
        return true;
    }
}
