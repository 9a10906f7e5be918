/*
 * Lists the device's contacts for sharing and passes the intent's "token" extra to the adapter.
 * onCreate binds the RecyclerView to list_contacts, then starts the contacts query at once when
 * READ_CONTACTS is granted or requests that permission; onRequestPermissionsResult starts the
 * query on a grant and closes the screen on refusal. GetContactsCallable reads the contacts on the
 * executor thread and posts the result to the main thread, where the shared list is replaced and
 * the adapter refreshed.
 */
package solvelix.com;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import solvelix.com.adapters.ContactShareRecycleAdapter;
import solvelix.com.assist.Config.AppSettings;
import solvelix.com.models.ContactPhone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SharingActivity extends AppCompatActivity {

    /**
     * Created on the main thread, so runnables posted from the worker run there.
     */
    Handler uiHandler = new Handler();
    /**
     * A single thread runs queries one at a time, in submission order.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    private RecyclerView recyclerView;

    /**
     * The same list object the adapter holds; it is changed only inside the runnable posted to
     * uiHandler.
     */
    List<ContactPhone> list_contacts = new ArrayList<>();
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    String token = "";

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == AppSettings.req_perm_contact) {
            // An empty grantResults array, as when the request is interrupted, counts as a refusal
            // and closes the screen.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GetContactsCallable gcc = new GetContactsCallable();
                executorService.submit(gcc);
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        // Null when the extra is absent; passed to the adapter as is.
        token = getIntent().getStringExtra("token");

        recyclerView = findViewById(R.id.contact_container);

        mAdapter = new ContactShareRecycleAdapter(this, list_contacts, token);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);

        Button btn_complete = findViewById(R.id.btn_complete);
        btn_complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            GetContactsCallable gcc = new GetContactsCallable();
            executorService.submit(gcc);
        } else {
            // Below API 23 no request is made, so the list stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        AppSettings.req_perm_contact);
            }

        }
    }

    @Override
    protected void onDestroy() {
        // Lets a running contacts query finish, then ends the thread.
        executorService.shutdown();
        super.onDestroy();
    }

    /**
     * call returns null; its real output is the posted runnable that fills list_contacts.
     */
    public class GetContactsCallable implements Callable {
        @Override
        public Object call() throws Exception {
            final List<ContactPhone> items = getContacts();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing first means a second query replaces the list instead of appending
                    // duplicates.
                    list_contacts.clear();
                    list_contacts.addAll(items);
                    mAdapter.notifyDataSetChanged();
                }
            });

            return null;
        }

        /**
         * Builds one ContactPhone per contact row with the name, the first phone number, an email
         * and a photo uri. A contact without a phone number is still added with phone left unset.
         */
        public List<ContactPhone> getContacts() {
            List<ContactPhone> list = new ArrayList<>();
            ContentResolver contentResolver = getContentResolver();
            Cursor cursor = contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            // A null cursor or one with no rows skips the loop, giving an empty list.
            if ((cursor != null ? cursor.getCount() : 0) > 0) {
                while (cursor != null && cursor.moveToNext()) {
                    ContactPhone contact = new ContactPhone();
                    String id = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    @SuppressLint("Range") String name = cursor.getString(cursor.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                    contact.name = name;
                    if (cursor.getInt(cursor.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor pCur = contentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null);
                        // only the first phone number is taken
                        if (pCur.moveToNext()) {
                            @SuppressLint("Range") String phoneNo = pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                            contact.phone = phoneNo;
                        }
                        pCur.close();
                    }

                    Cursor emailCur = contentResolver.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    // Each email row overwrites the previous one, so the last row returned is the
                    // one kept.
                    while (emailCur.moveToNext()) {
                        @SuppressLint("Range") String email = emailCur.getString(
                                emailCur.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Email.DATA));
                        contact.email = email;
                    }
                    emailCur.close();
                    contact.profile_image = getPhotoUri(id);
                    list.add(contact);
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            return list;
        }

        /**
         * Returns null when the contact has no photo data row or the query throws; otherwise
         * returns the contact's photo directory uri, for example id "42" gives the contacts uri
         * with /42/photo appended.
         */
        public Uri getPhotoUri(String contactId) {
            try {
                Cursor cur = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID
                                + "=" + contactId
                                + " AND "
                                + ContactsContract.Data.MIMETYPE
                                + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
                if (cur == null) {
                    return null;
                }
                // Only whether a row exists matters, so the cursor is closed before the uri is
                // built.
                boolean hasPhoto = cur.moveToFirst();
                cur.close();
                if (!hasPhoto) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        }
    }
}
