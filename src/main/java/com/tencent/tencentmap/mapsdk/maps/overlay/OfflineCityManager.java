/*
 * Builds the offline-map list by loading a two-level city tree from the city.json asset. It then
 * merges per-city size, version, release date and md5, plus the download hosts and path, from
 * sdk_city_ver.json in the config directory. Next it scans the "v2" offline directory, using the
 * .dat and .zip files there to set each city's state and sizes and deleting any file that matches
 * no city. Finally it flattens the tree into OfflineData entries with download URLs. The version
 * info has to be applied before the scan and the conversion, because zip matching, the version
 * comparison and the URLs all read values it sets.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineCityManager {
   /**
    * Set only by applyVersionInfo and read by toOfflineData when building download URLs; if
    * loading the version file fails, these keep whatever value they held before.
    */
   private String host;
   private String backupHost;
   private String path;

   /**
    * Expects the asset to be a JSON array of top-level entries, each parsed recursively with its
    * children; read and JSON errors propagate to the caller.
    */
   public ArrayList<CityData> loadCityList(Context context) throws IOException, JSONException {
      ArrayList<CityData> cityList = new ArrayList<CityData>();
      String json = this.readAssetText(context, "city.json");
      JSONArray provinces = new JSONArray(json);
      int count = provinces.length();

      for(int i = 0; i < count; ++i) {
         JSONObject provinceJson = provinces.getJSONObject(i);
         CityData province = this.parseCity(provinceJson);
         cityList.add(province);
      }

      return cityList;
   }

   /**
    * Reads the whole asset in 50 KB chunks and decodes it as UTF-8; the stream is closed in
    * finally even when reading fails.
    */
   private String readAssetText(Context context, String fileName) throws IOException {
      InputStream in = GeoUtils.openAssetStream(context, fileName);
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[51200];

         int len;
         while((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
         }

         return new String(out.toByteArray(), "UTF-8");
      } finally {
         if (in != null) {
            in.close();
         }
      }
   }

   /**
    * Absent keys fall back to "", 0 or false through the opt helpers. A city's fullName and
    * mapFileName start as its own name and pinyin, and the caller overwrites them when this city
    * is a child.
    */
   private CityData parseCity(JSONObject json) throws JSONException {
      int id = optInt(json, "id");
      String name = optString(json, "name");
      String pinyin = optString(json, "pinyin");
      String shortPinyin = optString(json, "shortPinyin");
      String area = optString(json, "area");
      int roadId = optInt(json, "roadid");
      CityData city = new CityData(id, name, pinyin, shortPinyin, area, roadId);
      city.fullName = city.name;
      city.mapFileName = city.pinyin;
      int centerX = optInt(json, "centerX");
      int centerY = optInt(json, "centerY");
      int scale = optInt(json, "scale");
      city.tileKey = new CityData.TileKey(centerX, centerY, scale);
      city.isTarget = optBoolean(json, "hasBusline");
      JSONArray codes;
      int i;
      // The bus and route code lists are created only when their key is present, so a city without
      // the key never gets a list assigned here.
      if (json.has("bus")) {
         city.adminCodes = new ArrayList<String>();
         codes = json.getJSONArray("bus");

         for(i = 0; i < codes.length(); ++i) {
            city.adminCodes.add(codes.getString(i));
         }
      }

      if (json.has("route")) {
         city.subCodes = new ArrayList<String>();
         codes = json.getJSONArray("route");

         for(i = 0; i < codes.length(); ++i) {
            city.subCodes.add(codes.getString(i));
         }
      }

      boolean hasChildren = json.has("cityList");
      if (hasChildren) {
         JSONArray childArray = json.getJSONArray("cityList");
         int childCount = childArray.length();

         for(int index = 0; index < childCount; ++index) {
            JSONObject childJson = childArray.getJSONObject(index);
            CityData child = this.parseCity(childJson);
            // Overwrites the child's own name and pinyin copies, so each child carries its
            // parent's name and pinyin as fullName and mapFileName.
            child.fullName = city.name;
            child.mapFileName = city.pinyin;
            city.addChild(child);
         }
      }

      return city;
   }

   /**
    * These helpers only guard against an absent key; a key that is present with the wrong type
    * still throws JSONException.
    */
   private static String optString(JSONObject json, String key) throws JSONException {
      return json.has(key) ? json.getString(key) : "";
   }

   private static int optInt(JSONObject json, String key) throws JSONException {
      return json.has(key) ? json.getInt(key) : 0;
   }

   private static boolean optBoolean(JSONObject json, String key) throws JSONException {
      return json.has(key) ? json.getBoolean(key) : false;
   }

   private File getVersionFile(Context context) {
      return new File(StorageLocator.getInstance().getConfigDir(context), "sdk_city_ver.json");
   }

   /**
    * Returns the bytes read, never null. A missing file yields an empty array, and an IOException
    * mid-read yields whatever was read so far.
    */
   private byte[] readVersionFile(Context context) {
      File file = this.getVersionFile(context);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      FileInputStream in = null;

      try {
         in = new FileInputStream(file);
         byte[] buffer = new byte[2048];

         int len;
         while((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
         }

         out.flush();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         ;
      } finally {
         try {
            if (in != null) {
               in.close();
            }

            out.close();
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

      return out.toByteArray();
   }

   /**
    * Returns null only when the city list cannot be loaded. Steps run in the order version info,
    * then file scan, then flattening, because each later step reads fields set by the earlier
    * ones.
    */
   public List<OfflineData> loadOfflineCities(Context context) {
      ArrayList<CityData> cityList = null;

      try {
         cityList = this.loadCityList(context);
      } catch (Exception e) {
         e.printStackTrace();
      }

      if (cityList == null) {
         return null;
      } else {
         try {
            // Any failure to parse or apply the version file is swallowed, leaving the cities with
            // their defaults and the hosts unchanged.
            byte[] data = this.readVersionFile(context);
            if (data != null) {
               CityVersionParser.CityVersionInfo versionInfo = CityVersionParser.parseBytes(data);
               this.applyVersionInfo(context, versionInfo, cityList);
            }
         } catch (Exception e) {
            ;
         }

         this.scanOfflineFiles(context, cityList);
         return this.buildOfflineList(context, cityList);
      }
   }

   /**
    * The directory string is null when the offline directory cannot be located, and it is still
    * passed to every entry.
    */
   private List<OfflineData> buildOfflineList(Context context, ArrayList<CityData> cityList) {
      String dir = null;

      try {
         File dirFile = getOfflineDir(context);
         dir = dirFile.getAbsolutePath();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      }

      ArrayList<OfflineData> offlineList = new ArrayList<OfflineData>();
      Iterator<CityData> cities = cityList.iterator();

      // Each top-level city is emitted before its children, with level 1 or 2 and the parent link
      // set along the way. Only these two levels are flattened.
      while(cities.hasNext()) {
         CityData city = cities.next();
         city.level = 1;
         OfflineData offlineData = this.toOfflineData(city, dir);
         offlineList.add(offlineData);
         if (city.hasChildren()) {
            List<CityData> children = city.getChildren();
            Iterator<CityData> childIterator = children.iterator();

            while(childIterator.hasNext()) {
               CityData child = childIterator.next();
               child.parent = city;
               child.level = 2;
               OfflineData childData = this.toOfflineData(child, dir);
               offlineList.add(childData);
            }
         }
      }

      return offlineList;
   }

   /**
    * Creates the "v2" subdirectory under the map data directory on demand; the mkdirs result is
    * not checked.
    */
   private static File getOfflineDir(Context context) throws FileNotFoundException {
      File baseDir = StorageLocator.getInstance().getMapDataDirOrThrow(context);
      File dir = new File(baseDir.getAbsolutePath() + "/", "v2");
      if (!dir.exists()) {
         dir.mkdirs();
      }

      return dir;
   }

   private void scanOfflineFiles(Context context, ArrayList<CityData> cityList) {
      File dataDir = null;

      try {
         dataDir = getOfflineDir(context);
      } catch (FileNotFoundException e) {
         return;
      }

      File[] files = dataDir.listFiles();
      if (files != null) {
         // .dat files must be handled first, because handleZipFile checks for the state 1 that
         // readDatHeader sets.
         this.sortDatFilesFirst(files);
         File[] sorted = files;
         int count = files.length;

         for(int i = 0; i < count; ++i) {
            File file = sorted[i];
            String fileName = file.getName();
            if (fileName.endsWith(".dat")) {
               this.readDatHeader(file, cityList);
            } else if (fileName.endsWith(".zip")) {
               this.handleZipFile(file, cityList);
            }
         }
      }

   }

   /**
    * A zip matching a city records its length as the downloaded size and moves the city to state
    * 5. A zip with no matching city is deleted.
    */
   private void handleZipFile(File file, ArrayList<CityData> cityList) {
      String fileName = file.getName();
      if (fileName.endsWith(".zip")) {
         CityData city = this.findCityByZipName(fileName, cityList);
         if (city != null) {
            city.downloadedSize = file.length();
            // A city that already had a valid .dat file is flagged as downloaded before its state
            // is replaced.
            if (city.getState() == 1) {
               city.isDownloaded = true;
            }

            city.setState(5);
         } else {
            file.delete();
         }
      }

   }

   /**
    * Matches pinyin plus minZoom plus ".zip", so pinyin "beijing" with minZoom 3 matches
    * "beijing3.zip". Cities with an empty pinyin are skipped, and the first match wins, checking a
    * parent before its children.
    */
   private CityData findCityByZipName(String fileName, ArrayList<CityData> cityList) {
      Iterator<CityData> cities = cityList.iterator();

      while(cities.hasNext()) {
         CityData city = cities.next();
         if (city.pinyin != null && !city.pinyin.equals("") && (city.pinyin + city.minZoom + ".zip").equals(fileName)) {
            return city;
         }

         if (city.hasChildren()) {
            List<CityData> children = city.getChildren();
            Iterator<CityData> childIterator = children.iterator();

            while(childIterator.hasNext()) {
               CityData child = childIterator.next();
               if (child.pinyin != null && !child.pinyin.equals("") && (child.pinyin + child.minZoom + ".zip").equals(fileName)) {
                  return child;
               }
            }
         }
      }

      return null;
   }

   /**
    * The city key is the file name minus its extension, for example "shanghai.dat" (12 chars)
    * gives substring(0, 8) = "shanghai".
    */
   private void readDatHeader(File file, ArrayList<CityData> cityList) {
      String fileName = file.getName();
      if (fileName.endsWith(".dat")) {
         int nameLength = fileName.length() - ".dat".length();
         String cityPinyin = fileName.substring(0, nameLength);
         FileInputStream in = null;

         try {
            in = new FileInputStream(file);
            // header: 3 skipped bytes, then a signature byte and the data version
            in.skip(3L);
            int sign = in.read();
            int version = in.read();
            // At end of file read() returns -1, which also fails this check. A mismatch leaves the
            // city untouched and the file in place.
            if (sign != 77) {
               return;
            }

            CityData city = this.findCityByPinyin(cityPinyin, cityList);
            if (city != null) {
               city.setState(1);
               city.maxZoom = version;
               // A valid .dat file counts as a complete download, so the downloaded size is set to
               // the total size.
               city.downloadedSize = city.totalSize;
               // For example, a file version of 2 against a listed version of 3 sets isDownloaded,
               // which toOfflineData reports as hasNewVersion.
               if (city.maxZoom < city.minZoom) {
                  city.isDownloaded = true;
               }
            } else {
               // A well-formed .dat file whose name matches no city is removed from disk.
               file.delete();
            }
         } catch (FileNotFoundException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         } finally {
            if (in != null) {
               try {
                  in.close();
               } catch (IOException e) {
                  ;
               }
            }

         }

      }
   }

   /**
    * Returns the first exact pinyin match, searching a parent before its children and only two
    * levels deep.
    */
   private CityData findCityByPinyin(String pinyin, ArrayList<CityData> cityList) {
      Iterator<CityData> cities = cityList.iterator();

      while(cities.hasNext()) {
         CityData city = cities.next();
         if (city.pinyin.equals(pinyin)) {
            return city;
         }

         if (city.hasChildren()) {
            List<CityData> children = city.getChildren();
            Iterator<CityData> childIterator = children.iterator();

            while(childIterator.hasNext()) {
               CityData child = childIterator.next();
               if (child.pinyin.equals(pinyin)) {
                  return child;
               }
            }
         }
      }

      return null;
   }

   /**
    * Copies the hosts and path for URL building, then updates each listed city. Items whose pinyin
    * matches no city are ignored.
    */
   private void applyVersionInfo(Context context, CityVersionParser.CityVersionInfo versionInfo, ArrayList<CityData> cityList) {
      this.host = versionInfo.domain;
      this.backupHost = versionInfo.domainBackup;
      this.path = versionInfo.newDir;
      Iterator<CityVersionParser.CityUpdateItem> items = versionInfo.updateItems.iterator();

      while(items.hasNext()) {
         CityVersionParser.CityUpdateItem item = items.next();
         CityData city = this.findCityByPinyinDeep(item.pinyin, cityList);
         if (city != null) {
            // Keeps a positive total size that is already set, taking the listed size only when
            // none is known.
            if (city.totalSize <= 0L) {
               city.totalSize = item.size;
            }

            city.minZoom = item.version;
            city.url = item.releaseDate;
            city.dirName = item.md5;
         }
      }

   }

   /**
    * Walks the same two levels as findCityByPinyin, but visits children without checking
    * hasChildren first.
    */
   private CityData findCityByPinyinDeep(String pinyin, ArrayList<CityData> cityList) {
      Iterator<CityData> cities = cityList.iterator();

      while(cities.hasNext()) {
         CityData city = cities.next();
         if (city.pinyin.equals(pinyin)) {
            return city;
         }

         Iterator<CityData> childIterator = city.getChildren().iterator();

         while(childIterator.hasNext()) {
            CityData child = childIterator.next();
            if (child.pinyin.equals(pinyin)) {
               return child;
            }
         }
      }

      return null;
   }

   /**
    * Copies the city's sizes and versions into the entry: maxZoom becomes curVersion and minZoom
    * becomes targetVersion.
    */
   private OfflineData toOfflineData(CityData city, String dir) {
      OfflineData data = new OfflineData();
      data.id = city.id;
      data.type = 1;
      data.content = city;
      data.name = city.name + "离线地图";
      data.hasNewVersion = city.isDownloaded;
      data.curSize = city.downloadedSize;
      data.targetSize = city.totalSize;
      data.curVersion = city.maxZoom;
      data.targetVersion = city.minZoom;
      data.pinYin = city.pinyin;
      data.extraInfo = this.stripDigits(data.pinYin);
      data.shortPinYin = city.shortPinyin;
      data.targetFileDir = dir;
      // State 1 and state 2 both map to status 5, and state 5 maps to status 3. Any other state
      // leaves status at the OfflineData default.
      if (city.state == 1) {
         data.status = 5;
      } else if (city.state == 5) {
         data.status = 3;
      } else if (city.state == 2) {
         data.status = 5;
      }

      data.targetFileName = city.pinyin + city.minZoom + ".zip";
      data.downloadUrl = "http://" + this.host + this.path + "/" + data.targetFileName;
      ArrayList<String> backupUrls;
      // The backup URL list is always non-null. It is empty when no non-blank backup host is
      // known.
      if (this.backupHost != null && this.backupHost.trim().length() != 0) {
         backupUrls = new ArrayList<String>();
         backupUrls.add("http://" + this.backupHost + this.path + "/" + data.targetFileName);
         data.assDownloadUrls = backupUrls;
      } else {
         backupUrls = new ArrayList<String>();
         data.assDownloadUrls = backupUrls;
      }

      data.curSize = city.downloadedSize;
      data.targetSize = city.totalSize;
      data.releaseDate = city.url;
      data.md5 = city.dirName;
      return data;
   }

   /**
    * Removes every digit, so "beijing2" becomes "beijing". Null or blank input is returned
    * unchanged.
    */
   private String stripDigits(String text) {
      if (text != null && text.trim().length() != 0) {
         char[] chars = text.toCharArray();
         StringBuffer sb = new StringBuffer();
         char[] source = chars;
         int length = chars.length;

         for(int i = 0; i < length; ++i) {
            char ch = source[i];
            if (!Character.isDigit(ch)) {
               sb.append(ch);
            }
         }

         text = sb.toString();
      }

      return text;
   }

   // moves every .dat file to the front so they are processed before .zip files
   private void sortDatFilesFirst(File[] files) {
      // Bubbles each .dat file to index 0. For example, [a.zip, b.dat, c.zip, d.dat] becomes
      // [b.dat, a.zip, c.zip, d.dat] and then [d.dat, b.dat, a.zip, c.zip], so the .dat files end
      // up in reverse order of their original positions.
      for(int i = 0; i < files.length; ++i) {
         File file = files[i];
         String fileName = file.getName();
         if (fileName.endsWith(".dat")) {
            for(int j = i; j > 0; --j) {
               File temp = files[j];
               files[j] = files[j - 1];
               files[j - 1] = temp;
            }
         }
      }

   }
}
