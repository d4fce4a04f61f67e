package com.weltezo.android.module.shuoshuo.view;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melbelio.easylib.util.ViewModelUtils;
import com.weltezo.android.R;
import com.weltezo.android.discover.DiscoverFragmentTest;
import com.weltezo.android.host.HostMic;
import com.weltezo.android.host.HostUser;
import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.Waits;
import com.weltezo.android.module.shuoshuo.viewmodel.PublicRecordViewModel;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.UserShuoshuoInfo;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6.6: from the topic page's edit button, the edit screen takes a title, an effect, a background music
 * (downloaded from the server's list on select) and a topic from the refreshed chips; its result goes back to
 * the page, and the post the page publishes carries them. The take's recognised text (the speech stand-in's
 * pocketsphinx on the host's English sentence) fills the empty title, asks for the topics, and goes with the
 * post.
 */
@RunWith(RobolectricTestRunner.class)
public class ShuoshuoEditActivityTest {

    private static final String PHONE = "13900066601";

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        HostMic.grantManifestPermissions(app);
        HostMic.feed(HostMic.speech());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        DiscoverFragmentTest.stopPlayerNow();
        UserManager.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theEditedTitleEffectMusicAndTopicArePublished() throws Exception {
        User user = HostUser.login(PHONE);
        ShuoshuoActivity page = RecordPages.open();
        View topic = RecordPages.publicPage(page);
        RecordPages.record(topic, 4000);
        // which words the recogniser hears differs from machine to machine: any text will do
        PublicRecordViewModel vm = ViewModelUtils.getViewModelProvider(RecordPages.publicFragment(page)).get(PublicRecordViewModel.class);
        Waits.until("the recognised text", () -> vm.getAudioInfo() != null && vm.getAudioInfo().recognitionText != null
                && !vm.getAudioInfo().recognitionText.trim().isEmpty());
        String heard = vm.getAudioInfo().recognitionText;
        keywordOfMoodDiary(heard);

        RecordPages.click(topic.findViewById(R.id.edit));
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(ShuoshuoEditActivity.class.getName(), started.intent.getComponent().getClassName());
        ShuoshuoEditActivity edit = Robolectric.buildActivity(ShuoshuoEditActivity.class, started.intent).setup().get();
        RecordPages.settle(500);
        String title = ((EditText) edit.findViewById(R.id.title)).getText().toString();
        assertTrue(title, !title.isEmpty() && vm.getAudioInfo().recognitionText.startsWith(title));

        // 大叔, then 雨夜 from the server's music list: downloaded to the music folder
        RecordPages.click(((RecyclerView) edit.findViewById(R.id.effect_list)).getChildAt(1));
        RecordPages.click(((RecyclerView) edit.findViewById(R.id.bgm_list)).getChildAt(1));
        File music = new File(FileUtils.getDir(edit, "bgm"), "2_雨夜.wav");
        Waits.until("the music downloaded", () -> music.length() > 0);

        RecyclerView tags = edit.findViewById(R.id.hash_tag_list);
        // the server suggests for the recognised text: six of the seven tags, 心情日记 first (the whole text
        // is its keyword here, so it comes first only if 换一批 sends the text)
        int shown = tags.getAdapter().getItemCount();
        RecordPages.click(edit.findViewById(R.id.change_hash_tag));
        Waits.until("new topic chips", () -> tags.getAdapter().getItemCount() != shown);
        assertEquals(6, tags.getAdapter().getItemCount());
        assertEquals("心情日记", tagName(tags, 0));
        String chosen = tagName(tags, 2);
        RecordPages.click(tags.getChildAt(2));

        ((EditText) edit.findViewById(R.id.title)).setText("雨夜的歌");
        RecordPages.click(edit.findViewById(R.id.tv_end));
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        // the chosen chip is the third suggestion, 晚安 (tag 2); the page retags the take from its topic
        // when it finishes the recording for the publish
        assertEquals("晚安", chosen);
        assertEquals(2, ((AudioInfo) result.getParcelableExtra("extra_audio_info")).tagId);
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();

        RecordPages.click(topic.findViewById(R.id.publish));
        Waits.until("the post on the server", () -> !posts(user).isEmpty());
        UserShuoshuoInfo post = posts(user).get(0);
        assertEquals("雨夜的歌", post.title);
        assertEquals(2, post.emotionId);
        assertEquals("2", post.bgMusicId);
        assertTrue(post.text, post.text.startsWith(heard));
    }

    /** Makes the text the keyword of the topic 心情日记 on the server. */
    private static void keywordOfMoodDiary(String text) throws Exception {
        JsonArray tags = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("hashTags");
        for (JsonElement tag : tags) {
            if ("心情日记".equals(tag.getAsJsonObject().get("name").getAsString())) {
                JsonArray keywords = new JsonArray();
                keywords.add(text);
                tag.getAsJsonObject().add("keywords", keywords);
            }
        }
        ServerHost.setData("hashTags", tags.toString());
    }

    private static String tagName(RecyclerView tags, int position) {
        String text = ((TextView) tags.getChildAt(position).findViewById(R.id.name)).getText().toString();
        return text.replaceFirst("^#\\s*", "");
    }

    private static List<UserShuoshuoInfo> posts(User user) {
        return ApiClient.getInstance().getApiService()
                .getUserShuoshuoList(user.userId, 1, 1, 20).blockingFirst().data.list;
    }
}
