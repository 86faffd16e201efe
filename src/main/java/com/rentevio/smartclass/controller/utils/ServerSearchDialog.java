/*
 * Shows a dialog that lists servers found on the network, lets the user pick one, type an
 * eight-digit hex connection code, or scan a QR code, and then starts a connection through the
 * shared IConnection. Discovery starts when the dialog's window is attached and stops when it is
 * detached. Finder results and connect requests go as messages through MyHandler, which updates
 * the adapter's list and lets only the first connect or disconnect dismiss the dialog. A static
 * weak reference lets the static QR-code entry points close whichever dialog is showing. Each
 * chosen address is stored as a file under the cache directory, and that file's modification time
 * orders later lists.
 */
package com.rentevio.smartclass.controller.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.ik.compat.IConnection;
import com.rentevio.ik.compat.ServerFinder;
import com.rentevio.ik.compat.ServerFinder2;
import com.rentevio.ik.compat.ServerTest;
import com.rentevio.ik.compat.YK;
import com.rentevio.smartclass.InputDialog;
import com.rentevio.smartclass.controller.QRCodeScanner;
import com.rentevio.smartclass.controller.R;
import com.rentevio.smartclass.controller.YKController;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerSearchDialog extends AlertDialog
{
    /**
     * Non-null only between startSearch and stopSearch; the null check in startSearch keeps a
     * second finder from being started while one runs.
     */
    private ServerFinder serverFinder;
    private MyHandler     handler;
    private ServerAdapter adapter;

    /**
     * Set to the most recently created dialog; weak, so this static field does not keep a closed
     * dialog or its Activity in memory. Read only by the static connectFromQRCode to dismiss a
     * dialog that is still showing.
     */
    private static WeakReference<ServerSearchDialog> wDialog;

    /**
     * Stays false, the field default, when the static block below cannot load the capture class;
     * onCreate then hides the scan button.
     */
    private static boolean SupportDefaultQRCodeScanner;

    static
    {
        // Class.forName either returns a class or throws, so a load that succeeds always sets the
        // flag to true.
        try
        {
            SupportDefaultQRCodeScanner = Class.forName("com.journeyapps.barcodescanner.CaptureActivity") != null;
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public static boolean isSupportDefaultQRCodeScanner()
    {
        return SupportDefaultQRCodeScanner;
    }

    public ServerSearchDialog(Context context)
    {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both objects are created before any listener is attached, because the click handlers and
        // startSearch use them. The Handler is bound to the looper of the thread running onCreate.
        adapter = new ServerAdapter(getLayoutInflater());
        handler = new MyHandler(this);

        setContentView(R.layout.controller__dialog_server_search);

        ((TextView) findViewById(R.id.title)).setText(R.string.controller__useable_servers);

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // A tap on the row that already has the check mark only closes the dialog. Any other row
        // gets the check mark and a connect request, and handling that request also dismisses the
        // dialog.
        listView.setOnItemClickListener((parent, v, position, id) ->
        {
            if (position != -1)
            {
                ServerFinder.ServerInfo item = adapter.data.get(position);
                ServerFinder.ServerInfo selectedItem = adapter.getSelectedItem();
                // Uses ServerInfo.equals, the same test indexOf applies when MSG_ADD_SERVER merges
                // finder results.
                if (selectedItem != null && selectedItem.equals(item))
                {
                    dismiss();
                    return;
                }
                adapter.setSelectedItem(item);
                // 连接目标
                handler.connect(item.ip, false);
            }
        });

        findViewById(R.id.refresh).setOnClickListener(v -> refreshServers());
        View scanCode = findViewById(R.id.scanCode);
        scanCode.setActivated(true);
        scanCode.setOnClickListener((v) ->
        {
            // 扫描二维码
            Context context = v.getContext();
            // A dialog's view context may be the Activity or a ContextThemeWrapper around it. Only
            // one level is unwrapped, and if neither case matches, the tap does nothing.
            if (context instanceof Activity)
            {
                onRequestScanQRCodeFromActivity((Activity) context);
            }
            else if (context instanceof ContextThemeWrapper)
            {
                Context baseContext = ((ContextThemeWrapper) context).getBaseContext();
                if (baseContext instanceof Activity)
                {
                    onRequestScanQRCodeFromActivity((Activity) baseContext);
                }
            }
        });

        if (!SupportDefaultQRCodeScanner)
        {
            Log.e("ServerSearchDialog", "不支持扫二维码功能");
            scanCode.setVisibility(View.GONE);
        }

        View tvInputIp = findViewById(R.id.inputIP);
        // Manual entry of a connection code is offered only when YKController enables it.
        if (YKController.ConnectionCodeEnabled)
        {
            tvInputIp.setVisibility(View.VISIBLE);
            tvInputIp.setOnClickListener((v -> showInputDialog()));
        }
        else
        {
            tvInputIp.setVisibility(View.GONE);
        }

        wDialog = new WeakReference<>(this);
    }

    private void onRequestScanQRCodeFromActivity(Activity activity)
    {

        // The scan is started for the Activity, so the scan result is returned to that Activity
        // and not to this dialog.
        IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
        intentIntegrator.setCaptureActivity(QRCodeScanner.class);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.setPrompt(activity.getString(R.string.controller__scan_qrcode_prompt));
        intentIntegrator.initiateScan();
    }

    /**
     * The input dialog is shown and this dialog is dismissed at once, which detaches it and stops
     * discovery. The code the user enters is still sent through this dialog's handler.
     */
    private void showInputDialog()
    {
        InputDialog dialog = new InputDialog(getContext());
        dialog.setTitle(R.string.controller__input_ip);

        dialog.setNegativeButton(android.R.string.cancel, v -> dialog.dismiss());
        dialog.setPositiveButton(android.R.string.ok, v ->
        {
            String s = dialog.getText().toString();
            if (!TextUtils.isEmpty(s))
            {
                // 8 位十六进制连接码，按字节倒序转成 IP
                if (s.length() == 8)
                {
                    // Example: "0100a8c0" is read from the last pair to the first as c0=192,
                    // a8=168, 00=0, 01=1, which gives 192.168.0.1. Input of any other length is
                    // ignored.
                    String ip = "";
                    try
                    {
                        ip += "" + Integer.parseInt(s.substring(6, 8), 16);
                        ip += "." + (Integer.parseInt(s.substring(4, 6), 16));
                        ip += "." + (Integer.parseInt(s.substring(2, 4), 16));
                        ip += "." + (Integer.parseInt(s.substring(0, 2), 16));
                        Log.e("ip", "" + ip);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Passing false makes the handler call connectFromUser rather than
                    // connectFromQRCode.
                    handler.connect(ip, false);
                }

            }

        });
        dialog.show();
        dismiss();
    }

    /**
     * Discovery is tied to the window. Dismissing the dialog stops the finder and empties the
     * list, and showing it again starts a new search.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        startSearch();
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        stopSearch();
    }

    /**
     * The finder listener only posts to the handler, so every change to the list happens on the
     * handler's thread. A server that is already connected is added first and given the check
     * mark. setSelectedItem refreshes the list; otherwise the list is refreshed directly so that
     * an emptied list is redrawn.
     */
    private void startSearch()
    {
        if (serverFinder == null)
        {
            serverFinder = new ServerFinder2(YKController.getEcServerPort(), YKController.getEcQueryPort());
            serverFinder.setOnFindServerListener(serverInfo -> handler.addServer(serverInfo));
            serverFinder.start();

            IConnection connection = YK.getConnection();
            if (connection != null && connection.isConnected())
            {
                ServerFinder.ServerInfo info = new ServerFinder.ServerInfo(connection.getServerIp(),connection.getServerPort());
                info.setName(connection.getServerName());
                adapter.data.add(info);
                adapter.setSelectedItem(info);
            }
            else
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the list without notifying the adapter. A refresh gets its redraw from startSearch,
     * and after a detach the list is no longer shown.
     */
    private void stopSearch()
    {
        if (serverFinder != null)
        {
            serverFinder.forceStop(false);
            serverFinder.setOnFindServerListener(null);
            serverFinder = null;
        }
        adapter.data.clear();
    }

    private void refreshServers()
    {
        stopSearch();
        startSearch();
    }

    /**
     * Does nothing when there is no connection. Otherwise it asks IConnection to connect to
     * serverIp and then closes the dialog recorded in the static weak reference, if that dialog
     * still exists and is showing.
     */
    private static void connectFromQRCode(Context context, String serverIp, int serverPort)
    {
        IConnection connection = YK.getConnection();
        if (connection != null)
        {
            connection.connectFromQRCode(serverIp);

            WeakReference<ServerSearchDialog> wDialog = ServerSearchDialog.wDialog;
            if (wDialog != null)
            {
                ServerSearchDialog serverSearchDialog = wDialog.get();
                if (serverSearchDialog != null && serverSearchDialog.isShowing())
                {
                    serverSearchDialog.dismiss();
                }
            }
        }
    }

    public static void connectFromQRCode(Context context, String data)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(data);

            if (jsonObject.has("action") && "connect".equals(jsonObject.getString("action")))
            {
                if (jsonObject.has("host") && jsonObject.has("port"))
                {
                    int port = jsonObject.getInt("port");
                    JSONArray jsonArray = jsonObject.getJSONArray("host");
                    String[] hosts = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        hosts[i] = jsonArray.getString(i);
                    }
                    // On the first server reported, the probe connects, stops itself and removes
                    // its listener.
                    final ServerTest serverTest = new ServerTest(hosts, port);
                    serverTest.setOnFindServerListener(server ->
                    {
                        connectFromQRCode(context, server.ip, server.port);
                        serverTest.forceStop(false);
                        serverTest.setOnFindServerListener(null);
                    });
                    serverTest.start();
                }
                else if (jsonObject.has("data"))
                {
                    String dataStr = jsonObject.getString("data");
                    Uri uri = Uri.parse(dataStr);
                    if (uri != null && "tcp".equals(uri.getScheme()))
                    {
                        // Uri.getHost returns null when there is no host, and String.valueOf turns
                        // that into the text "null". getPort returns -1 when the URI has no port.
                        String host = String.valueOf(uri.getHost());
                        int port = uri.getPort();
                        connectFromQRCode(context, host, port);
                    }
                    else
                    {
                        Toast.makeText(context, R.string.controller__toast_qrcode_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else
            {
                if (jsonObject.has("host") && jsonObject.has("ctrlPort"))
                {
                    int ctrlPort = jsonObject.getInt("ctrlPort");
                    JSONArray jsonArray = jsonObject.getJSONArray("host");
                    String[] hosts = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++)
                    {
                        hosts[i] = jsonArray.getString(i);
                    }
                    final ServerTest serverTest = new ServerTest(hosts, ctrlPort);
                    serverTest.setOnFindServerListener(server ->
                    {
                        connectFromQRCode(context, server.ip, server.port);
                        serverTest.forceStop(false);
                        serverTest.setOnFindServerListener(null);
                    });
                    serverTest.start();
                }
                else
                {
                    Toast.makeText(context, R.string.controller__toast_qrcode_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context, R.string.controller__toast_qrcode_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the list that the dialog and the handler change directly. The selected entry is drawn
     * with a check mark, and the whole list is redrawn whenever the selection changes.
     */
    private static class ServerAdapter extends BaseAdapter
    {
        private final LayoutInflater                inflater;
        private final List<ServerFinder.ServerInfo> data;
        private ServerFinder.ServerInfo selectedItem;

        public ServerAdapter(LayoutInflater inflater)
        {
            this.inflater = inflater;
            this.data = new ArrayList<>(4);
        }

        public void setSelectedItem(ServerFinder.ServerInfo selectedItem)
        {
            this.selectedItem = selectedItem;
            notifyDataSetChanged();
        }

        public ServerFinder.ServerInfo getSelectedItem()
        {
            return this.selectedItem;
        }

        @Override
        public int getCount()
        {
            return data.size();
        }

        @Override
        public ServerFinder.ServerInfo getItem(int position)
        {
            return data.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View itemView;
            // The row's TextView is kept in the view tag, so a recycled row does not need another
            // findViewById.
            if (convertView == null)
            {
                itemView = inflater.inflate(R.layout.controller__server_list_item, null);
                itemView.setTag(itemView.findViewById(R.id.text));
            }
            else
            {
                itemView = convertView;
            }

            // Both branches below set the compound drawable, so a recycled row never keeps the
            // check mark from another position.
            ServerFinder.ServerInfo server = getItem(position);
            TextView textView = (TextView) itemView.getTag();
            textView.setText(server.getName());

            // 判断是否是已经选中的那一个
            if (selectedItem != null && selectedItem.equals(server))
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.controller__ic_list_check, 0);
            else
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            return itemView;
        }
    }

    /**
     * Carries finder results and connect or disconnect requests onto the thread that created it.
     * It holds the dialog weakly, so a pending message cannot keep the dialog alive. Messages that
     * arrive after the dialog has been collected are dropped.
     */
    private static class MyHandler extends Handler
    {
        private static final int MSG_CONNECT    = 1;
        private static final int MSG_DISCONNECT = 2;
        private static final int MSG_ADD_SERVER = 3;

        private final WeakReference<ServerSearchDialog> wDialog;

        /**
         * Set by the first connect or disconnect message and never reset. After that, later
         * connect, disconnect and add messages for this dialog are ignored.
         */
        private boolean dismissFlag;

        private MyHandler(ServerSearchDialog dialog)
        {
            this.wDialog = new WeakReference<>(dialog);
        }

        private void connect(String serverIp, boolean fromQRCode)
        {
            Message message = Message.obtain();
            message.what = MSG_CONNECT;
            message.obj = serverIp;
            // arg1 records whether the request came from a QR code; MSG_CONNECT reads it back to
            // choose between connectFromQRCode and connectFromUser.
            message.arg1 = fromQRCode ? 1 : 0;
            sendMessage(message);
        }

        private void disconnect()
        {
            Message message = Message.obtain();
            message.what = MSG_DISCONNECT;
            sendMessage(message);
        }

        private void addServer(ServerFinder.ServerInfo serverInfo)
        {
            Message message = Message.obtain();
            message.what = MSG_ADD_SERVER;
            message.obj = serverInfo;
            sendMessage(message);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ServerSearchDialog dialog = wDialog.get();
            if (dialog == null) return;

            switch (msg.what)
            {
                case MSG_DISCONNECT:
                {
                    if (!dismissFlag)
                    {
                        dismissFlag = true;
                        dialog.dismiss();

                        IConnection connection = YK.getConnection();
                        if (connection != null)
                        {
                            connection.disconnectFromUser();
                        }
                    }
                }
                break;
                case MSG_CONNECT:
                {
                    // The dialog is dismissed before connecting, and the address is stored in the
                    // history even when no connection object exists.
                    if (!dismissFlag)
                    {
                        dismissFlag = true;
                        dialog.dismiss();

                        String addr = (String) msg.obj;
                        if (msg.arg1 == 1)
                        {
                            IConnection connection = YK.getConnection();
                            if (connection != null)
                            {
                                connection.connectFromQRCode(addr);
                            }
                        }
                        else
                        {
                            IConnection connection = YK.getConnection();
                            if (connection != null)
                            {
                                connection.connectFromUser(addr);
                            }
                        }
                        saveAccessHistory(dialog.getContext(), addr);
                    }
                }
                break;
                case MSG_ADD_SERVER:
                {
                    if (!dismissFlag)
                    {
                        ServerFinder.ServerInfo serverInfo = (ServerFinder.ServerInfo) msg.obj;
                        // A server that is already listed, by equals, is replaced in place so that
                        // it keeps its position until the sort below. The list is sorted after the
                        // adapter has been notified, so the new order is shown on the adapter's
                        // next redraw.
                        int idx = dialog.adapter.data.indexOf(serverInfo);
                        if (idx == -1)
                            dialog.adapter.data.add(serverInfo);
                        else
                            dialog.adapter.data.set(idx, serverInfo);
                        dialog.adapter.notifyDataSetChanged();
                        sortByAccessHistory(dialog.getContext(), dialog.adapter.data);
                    }
                }
                break;
            }
        }

        /**
         * Creates or overwrites one file per address in cache/servers. The file holds the current
         * time in milliseconds, but only its modification time is read later, by
         * sortByAccessHistory.
         */
        private static void saveAccessHistory(Context context, String addr)
        {
            File folder = new File(context.getCacheDir(), "servers");
            if (folder.exists() || folder.mkdirs())
            {
                File file = new File(folder, addr);
                byte[] data = String.valueOf(System.currentTimeMillis()).getBytes();
                FileUtil.bytes2File(file, data);
            }
        }

        /**
         * Copies each history file's modification time into the server's lastModified field and
         * then sorts with ServerInfo's own ordering. A server with no history file keeps its
         * current lastModified value. If the folder cannot be created, the list stays unsorted.
         */
        private static void sortByAccessHistory(Context context, List<ServerFinder.ServerInfo> servers)
        {
            File folder = new File(context.getCacheDir(), "servers");
            if (folder.exists() || folder.mkdirs())
            {
                for (ServerFinder.ServerInfo info : servers)
                {
                    File file = new File(folder, info.ip);
                    if (file.exists())
                    {
                        info.lastModified = file.lastModified();
                    }
                }
                Collections.sort(servers);
            }
        }
    }
}
