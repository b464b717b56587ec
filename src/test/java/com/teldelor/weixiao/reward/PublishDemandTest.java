/*
 * Drives the demand publish screen from start to finish against the server that RewardSteps
 * provides, using its helpers to tap, wait, follow started activities and queue answers. The first
 * test runs three failure paths in turn for one publisher: a refused upload sign, a picture upload
 * the server answers with 502 twice, and a double tap on publish. The second follows one publisher
 * from the square's publish button through the length check, three picked photos with one deleted,
 * a deadline from the wheels, phone binding through LoginActivity, payment from the balance and a
 * free favour through the same cashier. It then signs in as USER2 and finds the demand with its
 * photos. Steps depend on their order, since later checks read state left by earlier ones: Bimp's
 * static maps, the server's last request and the wallet.
 */
package com.teldelor.weixiao.reward;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.base.pagerimple.RewardPager;
import com.teldelor.weixiao.domian.AccountBean;
import com.teldelor.weixiao.ui.LoginActivity;
import com.teldelor.weixiao.ui.PayDetailsActivity;
import com.teldelor.weixiao.ui.reward.DemandDetailsActivity;
import com.teldelor.weixiao.ui.reward.DemandPublishActivity;
import com.teldelor.weixiao.ui.reward.DetailPhotoActivity;
import com.teldelor.weixiao.ui.reward.pics.Bimp;
import com.teldelor.weixiao.ui.reward.pics.PhotoActivity;
import com.teldelor.weixiao.widget.FinishTimeDialog;
import com.teldelor.weixiao.widget.wheelView.views.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import me.iwf.photopicker.PhotoPickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A demand published from the square with photos, a deadline and a bound phone, paid, then seen by another user; a free one through the cashier too. */
@RunWith(RobolectricTestRunner.class)
public class PublishDemandTest extends RewardSteps {
    /**
     * Decoded with flag 0 (Base64.DEFAULT), these bytes become the content of every picture file
     * written in these tests.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

    @Test
    public void refusedSignFailingUploadAndASecondTapAreHandledOnce() throws Exception {
        AccountBean publisher = signIn(otherDevice());
        bindPhone(publisher);
        String token = publisher.token;

        // a lapsed login has the upload sign refused: asked again once, not without end
        publisher.token = "lapsed";
        // The reset makes the count hold only toasts from the screen built next, and settle() lets
        // its requests finish first, so a retry loop would show up as a larger count.
        ShadowToast.reset();
        Robolectric.buildActivity(DemandPublishActivity.class).setup();
        settle();
        assertEquals(2, ShadowToast.shownToastCount());
        // The real token goes back before the next screen is built, because that screen's upload
        // has to get past the sign step.
        publisher.token = token;

        // the upload of a picture fails twice (the network is down): it stops, says so, and the button comes back
        DemandPublishActivity publish = Robolectric.buildActivity(DemandPublishActivity.class).setup().get();
        View call = publish.findViewById(R.id.btn_hujiao);
        // Waiting for the phone field means the profile has loaded before a picture is picked.
        waitFor(() -> ((TextView) publish.findViewById(R.id.tv_input_phone)).length() > 0);
        // A fresh nanoTime name keeps this file apart from pictures left in the shared Pictures
        // directory.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "failing" + System.nanoTime() + ".png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(PNG);
        }
        // The last request is saved so the wait below can tell when this screen's upload was sent,
        // and the first 502 is queued before the pick so that it meets the first attempt.
        Map before = server.lastRequest("/upload/file");
        server.answerNext("/upload/file", 502, "");
        ((GridView) publish.findViewById(R.id.noScrollgridview)).performItemClick(null, 0, 0);
        shadowOf(publish).receiveResult(startedIntent(PhotoPickerActivity.class), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("SELECTED_PHOTOS", new ArrayList<>(Arrays.asList(photo.getPath()))));
        waitFor(() -> server.lastRequest("/upload/file") != before);
        // The second 502 is queued only after the first was taken, so that it meets the retry;
        // after that the screen gives up with the toast.
        server.answerNext("/upload/file", 502, "");
        waitFor(() -> "图片上传失败".equals(ShadowToast.getTextOfLatestToast()));
        // The button is enabled again and no upload is kept in Bimp.picData, so the failed picture
        // leaves nothing to publish with.
        assertTrue(call.isEnabled() && Bimp.picData.isEmpty());

        // a second tap before the answer publishes no second order
        ((EditText) publish.findViewById(R.id.et_demand_content)).setText("帮忙买两瓶水送到宿舍");
        // The two taps come with no wait between them, so the second lands while the first publish
        // request is still pending.
        tap(call);
        tap(call);
        waitFor(() -> startedIntent(PayDetailsActivity.class) != null);
        settle();
        // Exactly one order in the publisher's list shows that the second tap published nothing.
        assertEquals(1, call(token, "/demand/order/published").getJSONObject("data").getJSONArray("list").length());
        // Backing out is what empties Bimp.drr and Bimp.picData, as the other test checks after
        // its payment.
        tap(publish.findViewById(R.id.iv_back));
    }

    @Test
    public void demandWithPhotosAndDeadlineIsPaidAndShowsOnTheSquare() throws Exception {
        AccountBean publisher = signIn(otherDevice());
        // The pager at basePagers index 1 is cast to RewardPager, and its tv_right opens
        // DemandPublishActivity, which following() then picks up.
        RewardPager square = (RewardPager) main(1).mContentFragment.basePagers.get(1);
        tap(square.tv_right);
        final DemandPublishActivity publish = following(DemandPublishActivity.class).get();
        final View call = publish.findViewById(R.id.btn_hujiao);

        // fewer than 5 characters leave the button off, and the check refuses them
        EditText content = (EditText) publish.findViewById(R.id.et_demand_content);
        content.setText("取快递");
        assertFalse(call.isEnabled());
        // The tap on the disabled button still ends in the length check's toast, because 取快递 has
        // only 3 characters.
        tap(call);
        waitFor(() -> "需求不少于5个字".equals(ShadowToast.getTextOfLatestToast()));
        // Appending the uid makes the text unique, so the second user can find this exact row on a
        // square shared with other tests' demands.
        final String text = "帮我去北门取个快递" + publisher.uid;
        content.setText(text);
        ((EditText) publish.findViewById(R.id.et_demand_money)).setText("1.5");

        // three pictures picked and uploaded, the third one deleted in the preview
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        List<String> mine = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File f = new File(dir, "demand" + System.nanoTime() + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(PNG);
            }
            // The names kept in mine let the loop below pick only these three files from a picker
            // that may list other pictures.
            mine.add(f.getName());
        }
        final GridView grid = (GridView) publish.findViewById(R.id.noScrollgridview);
        grid.performItemClick(null, 0, 0);
        PhotoPickerActivity picker = following(PhotoPickerActivity.class).get();
        // With nothing picked yet, the publish screen asks the picker for at most 8 photos.
        assertEquals(8, picker.getIntent().getIntExtra("MAX_COUNT", 0));
        // The picker's views are reached by position: the photo list is the second child of the
        // content root's first child.
        ViewGroup pickerRoot = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView photos = (ListView) pickerRoot.getChildAt(1);
        for (int i = 0; i < photos.getCount(); i++) {
            if (mine.contains(((File) photos.getItemAtPosition(i)).getName())) photos.performItemClick(null, i, i);
        }
        click(pickerRoot, "完成");
        // Handing the picker's result back makes the publish screen start uploading the three
        // pictures.
        returnResult(publish, picker);
        // The button is off while the uploads run and comes back once all three are in
        // Bimp.picData.
        assertFalse(call.isEnabled());
        waitFor(() -> call.isEnabled() && Bimp.picData.size() == 3);
        // The grid has one cell more than there are pictures, both before the delete (3 pictures,
        // 4 cells) and after it (2 pictures, 3 cells).
        assertEquals(4, grid.getAdapter().getCount());
        // Position 2 is the third picture, so the preview title reads 3/3.
        grid.performItemClick(null, 2, 2);
        PhotoActivity preview = following(PhotoActivity.class).get();
        assertEquals("3/3", ((TextView) preview.findViewById(R.id.tv_title)).getText().toString());
        tap(preview.findViewById(R.id.tv_photo_delete));
        assertEquals(3, grid.getAdapter().getCount());
        // The keys are copied after the delete, so they are the two remaining uploads, in the
        // order later matched against the row's iv_first and iv_second tags.
        List<String> urls = new ArrayList<>(Bimp.picData.keySet());
        assertEquals(2, urls.size());

        // the deadline tomorrow before 23:30 (the last half hour)
        tap(publish.findViewById(R.id.rl_more_info));
        tap(publish.findViewById(R.id.rl_finish_time));
        // Date index 2 is tomorrow and hour index 46 is 23:30 (an even index 2k is k:30, and 46 =
        // 2·23), which the label check below confirms.
        FinishTimeDialog wheels = (FinishTimeDialog) ShadowDialog.getLatestDialog();
        ((WheelView) wheels.findViewById(R.id.wv_address_province)).setCurrentItem(2);
        ((WheelView) wheels.findViewById(R.id.wv_address_city)).setCurrentItem(46);
        tap(wheels.findViewById(R.id.btn_myinfo_sure));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The expected day uses the same MM月dd日 pattern and is reused on the details page, where
        // the text ends in 前 rather than 以前.
        String day = new SimpleDateFormat("MM月dd日").format(tomorrow.getTime());
        assertEquals(day + " 23:30以前", ((TextView) publish.findViewById(R.id.tv_finsh_time)).getText().toString());

        // no phone yet, so publishing asks to bind one through LoginActivity
        tap(call);
        // With no phone bound, the publish tap opens a dialog whose 去绑定 starts LoginActivity with
        // bingp_hone set to true.
        click(dialog(), "去绑定");
        LoginActivity login = following(LoginActivity.class).get();
        assertTrue(login.getIntent().getBooleanExtra("bingp_hone", false));
        // The number is 137 followed by the uid padded to 8 digits, so uid 42 gives 13700000042
        // and each test user binds a different number.
        final String phone = "137" + String.format("%08d", Long.parseLong(publisher.uid));
        ((EditText) login.findViewById(R.id.ed_phone)).setText(phone);
        tap(login.findViewById(R.id.btn_verify));
        // The code is read from the server's record for that phone once the verify tap has made it
        // send one.
        waitFor(() -> BackendServer.lastSmsCode(phone) != null);
        ((EditText) login.findViewById(R.id.ed_verify)).setText(BackendServer.lastSmsCode(phone));
        tap(login.findViewById(R.id.btn_login));
        waitFinished(login);
        // Handing the login result back makes the publish screen show the bound phone.
        returnResult(publish, login);
        assertEquals(phone, ((TextView) publish.findViewById(R.id.tv_input_phone)).getText().toString());

        // the cashier: the order is paid from the balance
        tap(call);
        PayDetailsActivity pay = following(PayDetailsActivity.class).get();
        waitText(pay.getWindow().getDecorView(), "悬赏任务");
        tap(pay.findViewById(R.id.tv_receive));
        waitFinished(pay);
        waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        // The wallet starts at 10000 and the 1.5 tip is taken as 150, so cash must be 9850.
        assertEquals(10000 - 150, call(publisher.token, "/user/wallet/get").getJSONObject("data").getLong("cash"));
        tap(publish.findViewById(R.id.iv_back));
        assertTrue(Bimp.drr.isEmpty() && Bimp.picData.isEmpty());

        // the next publish has the phone bound at the login
        tap(square.tv_right);
        final DemandPublishActivity next = following(DemandPublishActivity.class).get();
        // A new publish screen shows the phone bound at the login without binding again.
        waitFor(() -> phone.equals(((TextView) next.findViewById(R.id.tv_input_phone)).getText().toString()));

        // a favour with no tip and no fee goes through the cashier's 确认支付 like any other
        ((EditText) next.findViewById(R.id.et_demand_content)).setText("帮我看一下教室有没有人");
        ShadowToast.reset();
        tap(next.findViewById(R.id.btn_hujiao));
        PayDetailsActivity free = following(PayDetailsActivity.class).get();
        waitText(free.getWindow().getDecorView(), "悬赏任务");
        String order = free.getIntent().getStringExtra("order_no");
        // Before paying, the order's redirect reads pay; after tv_receive it reads payed, even
        // though no tip was set.
        assertEquals("pay", call(publisher.token, "/bill/order/status", "order_no", order).getJSONObject("data").getString("redirect"));
        tap(free.findViewById(R.id.tv_receive));
        waitFinished(free);
        waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("payed", call(publisher.token, "/bill/order/status", "order_no", order).getJSONObject("data").getString("redirect"));
        tap(next.findViewById(R.id.iv_back));

        // the second user finds it on the square with its two photos
        signIn(USER2);
        square = (RewardPager) main(1).mContentFragment.basePagers.get(1);
        final View list = square.rootView.findViewById(R.id.recyclerview);
        waitText(list, text);
        View row = find(list, text);
        while (row.getId() != R.id.rl_reward) row = (View) row.getParent();
        // 赏金￥1.50 is the 1.5 tip shown with two decimals.
        assertTrue(texts(row).contains("帮帮我") && texts(row).contains("赏金￥1.50"));
        assertEquals(urls.get(0), row.findViewById(R.id.iv_first).getTag());
        assertEquals(urls.get(1), row.findViewById(R.id.iv_second).getTag());
        // With two photos the third slot is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_third).getVisibility());

        // its details show photos and deadline; a photo opens full size
        tap(row);
        ActivityController<DemandDetailsActivity> details = following(DemandDetailsActivity.class);
        final View page = details.get().getWindow().getDecorView();
        waitText(page, text);
        // The POSITION extra indexes square.mData, so the details page shows the same bean as the
        // tapped row.
        int position = details.getIntent().getIntExtra("POSITION", -1);
        assertEquals(text, square.mData.get(position).demand_message);
        assertTrue(texts(page).contains(day + " 23:30前"));
        GridView pics = (GridView) page.findViewById(R.id.gridview);
        assertEquals(2, pics.getAdapter().getCount());
        // Tapping position 1 opens the second photo, so the full-size pager holds both photos and
        // starts at index 1.
        pics.performItemClick(null, 1, 0);
        DetailPhotoActivity full = following(DetailPhotoActivity.class).get();
        ViewPager pager = (ViewPager) full.findViewById(R.id.vp_detail_photo);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }
}
