/*
 * Holds the app's server addresses, shared static state and helper methods, and turns the
 * water-gate XML feed into PintuAir objects. Hosts come from system properties read once when the
 * class loads, and every URL field is built from them. The list of gates and the notification
 * count live in static fields shared by all callers through their getters and setters.
 * parseXmlPintuAir reads each status row and returns a ParsedDataPintuAir holding a success flag,
 * an error message, the rows it kept and how many rows are in a Siaga state.
 */
package com.sylefen.ews.app;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.sylefen.ews.model.PintuAir;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class App {
    public static String COPYRIGHT_YEAR = "2019";
    public static int NOTIF_INTERVAL_MINUTE = 5;

    /**
     * Kept only in memory and starts at 0; setNotifCount replaces the value, so callers must pass
     * the new total, not a change.
     */
    private static int mNotifCount = 0;
    /**
     * Starts as an empty non-null list; setPintuAirList stores the given reference as-is, so
     * getPintuAirList returns that same object.
     */
    private static List<PintuAir> mDataPintuAir = new ArrayList<>();

    // Settings: system properties ews.domain, ews.service and ews.cctv (host:port) override the servers.
    private static String DOMAIN = System.getProperty("ews.domain", "flood-monitor.example");
    private static String SERVICE_IP = System.getProperty("ews.service", "203.0.113.10");

    public static String URL_PATH_CCTV = "http://" + System.getProperty("ews.cctv", "203.0.113.20") + "/viewer/cctv/";

    /**
     * Static fields are set up in the order they appear, so DOMAIN and SERVICE_IP must stay above
     * every field that joins them into a URL.
     */
    public static String XML_PINTU_AIR = "http://"+DOMAIN+"/xmldata.xml";
    public static String XML_CUACA_HARIINI = "http://"+DOMAIN+"/cuaca1.xml";
    public static String XML_CUACA_BESOK = "http://"+DOMAIN+"/cuaca2.xml";
    public static String BASE_URL_FOTO_KEGIATAN = "http://"+DOMAIN+"/images/Kegiatan/";

    public static String URL_UPLOAD_PHOTO_LAP_MASY = "http://"+DOMAIN+"/images_mobile/UploadMobile.aspx";
    public static String URL_SEND_EMAIL_LAP_MASY = "http://"+DOMAIN+"/monitoring/SendMailLaporan.aspx";
    public static String URL_PHOTO_LAP_MASY = "http://"+DOMAIN+"/images_mobile/laporan_masy/";

    /**
     * The three service endpoints share SERVICE_IP and differ only in path.
     */
    public static String SERVICE_URL = "http://"+SERVICE_IP+"/odsews/DataService.svc";
    public static String SERVICE_URL_2 = "http://"+SERVICE_IP+"/ODS_EWS_NEW/ODS_EWS_NEW.svc";
    public static String SERVICE_URL_3 = "http://"+SERVICE_IP+"/ODSEWS2018NEW/MyDataService.svc";

    /*
    * Function to check is internet available
    * */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that case counts as not
        // connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * To determine marker on map should be update, needed when refreshing data
     */
    public static boolean isPintuAirListEqual(String oldRawData, String newRawData) {
        // An exact string match, so any changed byte, even whitespace, counts as new data;
        // oldRawData must not be null or equals throws a NullPointerException.
        if (oldRawData.equals(newRawData)) {
            return true;
        }
        else {
            return false;
        }
    }

    public static void setPintuAirList(List<PintuAir> data) {
        App.mDataPintuAir = data;
    }

    public static List<PintuAir> getPintuAirList() {
        return App.mDataPintuAir;
    }

    public static int getNotifCount() {
        return App.mNotifCount;
    }

    public static void setNotifCount(int count) {
        App.mNotifCount = count;
    }

    public static void showSimpleDialog(Context ctx, @Nullable final String title, final String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // With a null title the dialog shows only the message and the OK button.
        if (title != null) {
            dialog.setTitle(title);
        }

        dialog.create().show();
    }

    /**
     * Raw date as String has the form "/Date(millis)/", millis being epoch milliseconds
     */
    public static Date parseJSONDate(String raw) {
        // For example, "/Date(1500000000000)/" loses both markers, leaving "1500000000000" for
        // Long.valueOf. Any other text left between them makes Long.valueOf throw
        // NumberFormatException.
        String removePrefix = raw.replace("/Date(", "");
        String removeSuffix = removePrefix.replace(")/", "");
        Long time = Long.valueOf(removeSuffix);
        return new Date(time);
    }

    /**
     * Each SP_GET_LAST_STATUS_PINTU_AIR element is one gate. With filterSiaga true only Siaga rows
     * go into the list, but jmlSiaga counts Siaga rows from every parsed row either way.
     */
    public static ParsedDataPintuAir parseXmlPintuAir(String rawData, boolean filterSiaga) {
        int jmlSiaga = 0;
        String idPintuAir, TinggiAir, SiagaSatu, SiagaDua, SiagaTiga, TinggiAirPrev;
        String NamaPinAir, LokasiPinAir, StatusPinAir, CctvUrl, Latitude, Longitude, Tanggal;

        String errorMsg = null;
        List<PintuAir> list = new ArrayList<>();

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The string is encoded as UTF-8 bytes so the parser can read it as a stream.
            Document doc = db.parse(new ByteArrayInputStream(rawData.getBytes("UTF-8")));
            Element documentElement = doc.getDocumentElement();

            NodeList tables = documentElement.getElementsByTagName("SP_GET_LAST_STATUS_PINTU_AIR");
            if (tables == null) {
                return new ParsedDataPintuAir(false, null, list, jmlSiaga);
            }
            if (tables.getLength() > 0) {
                int jml = tables.getLength();
                for (int i = 0; i < jml; i++) {
                    Element row = (Element) tables.item(i);

                    // These tags are read through item(0) without a null check, so every row must
                    // contain each of them.
                    idPintuAir = row.getElementsByTagName("ID_PINTU_AIR").item(0).getTextContent();
                    NamaPinAir = row.getElementsByTagName("NAMA_PINTU_AIR").item(0).getTextContent();
                    LokasiPinAir = row.getElementsByTagName("LOKASI").item(0).getTextContent();
                    StatusPinAir = row.getElementsByTagName("STATUS_SIAGA").item(0).getTextContent();
                    TinggiAir = row.getElementsByTagName("TINGGI_AIR").item(0).getTextContent();
                    TinggiAirPrev = row.getElementsByTagName("TINGGI_AIR_SEBELUMNYA").item(0).getTextContent();
                    SiagaSatu = row.getElementsByTagName("SIAGA1").item(0).getTextContent();
                    SiagaDua = row.getElementsByTagName("SIAGA2").item(0).getTextContent();
                    SiagaTiga = row.getElementsByTagName("SIAGA3").item(0).getTextContent();
                    Latitude = row.getElementsByTagName("LATITUDE").item(0).getTextContent();
                    Longitude = row.getElementsByTagName("LONGITUDE").item(0).getTextContent();
                    // CCTV_URL is optional; a row without it gets an empty string.
                    CctvUrl = "";
                    if (row.getElementsByTagName("CCTV_URL").item(0) != null) {
                        CctvUrl = row.getElementsByTagName("CCTV_URL").item(0).getTextContent();
                    }

                    // Lewati baris yang tidak punya tag TANGGAL
                    if (row.getElementsByTagName("TANGGAL").getLength() == 0) {
                        continue;
                    }
                    // This check runs only after the required tags are read, so a row that lacks
                    // TANGGAL must still have all of them.
                    Tanggal = row.getElementsByTagName("TANGGAL").item(0).getTextContent();

                    PintuAir data = new PintuAir();

                    // The pattern has no zone, so the time is read in the device's default time
                    // zone and stored as epoch milliseconds in text form. On a ParseException the
                    // row is still kept without a date.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    try {
                        // store as epoch
                        Date theDate = format.parse(Tanggal);
                        long epoch = theDate.getTime();
                        data.setTanggal(String.valueOf(epoch));
                    }
                    catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // These fields go through Integer.parseInt, so any value that is not an
                    // integer throws NumberFormatException.
                    data.setId(Integer.parseInt(idPintuAir));
                    data.setName(NamaPinAir.trim());
                    data.setLokasi(LokasiPinAir);

                    // STATUS_SIAGA must have the form "label : value". For example, "X : Siaga 2"
                    // splits into ["X", "Siaga 2"], and index 1 becomes the status.
                    String[] splitSiaga = StatusPinAir.split(" : ");
                    data.setStatus(splitSiaga[1]);

                    data.setTinggiAir(Integer.parseInt(TinggiAir));
                    data.setTinggiAirPrev(Integer.parseInt(TinggiAirPrev));
                    data.setSiaga1(Integer.parseInt(SiagaSatu));
                    data.setSiaga2(Integer.parseInt(SiagaDua));
                    data.setSiaga3(Integer.parseInt(SiagaTiga));
                    data.setLat(Latitude);
                    data.setLong(Longitude);
                    data.setCctvUrl(CctvUrl);

                    if (filterSiaga) {
                        if (splitSiaga[1].contains("Siaga")) {
                            list.add(data);
                        }
                    }
                    else {
                        list.add(data);
                    }

                    // The count uses the same "Siaga" test as the filter. "Siaga 1" to "Siaga 3"
                    // are counted and "Normal" is not.
                    if (splitSiaga[1].contains("Siaga")) {
                        jmlSiaga++;
                    }
                }
            }
        }
        catch (ParserConfigurationException | SAXException | IOException e) {
            // These exceptions can only come before any row is read, so the failed result always
            // carries an empty list and a count of 0.
            errorMsg = e.getMessage();
            return new ParsedDataPintuAir(false, errorMsg, list, jmlSiaga);
        }

        // Success is reported even when the document has no matching rows, in which case the list
        // is empty.
        return new ParsedDataPintuAir(true, null, list, jmlSiaga);
    }

    /**
     * An immutable carrier for one parse result, read directly through its public final fields.
     */
    public static class ParsedDataPintuAir {
        public final boolean mIsSuccess;
        public final String mErrorMsg;
        public final List<PintuAir> mResultList;
        public final int mJmlSiaga;

        public ParsedDataPintuAir(boolean isSuccess, @Nullable String errorMsg, @Nullable List<PintuAir> resultList, @Nullable int jmlSiaga) {
            mIsSuccess = isSuccess;
            mErrorMsg = errorMsg;
            mResultList = resultList;
            mJmlSiaga = jmlSiaga;
        }
    }
}
