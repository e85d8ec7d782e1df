/*
 * Wires a text box and a submit button to the site's API through RetrofitClient. loadMessages runs
 * when the screen opens and after each accepted post. submit checks the input, disables the button
 * and shows progress while the request runs, then writes the server's message into the reply line.
 * Both coroutines run in the activity's lifecycle scope, so they stop when the activity is
 * destroyed. Failures only show a toast.
 */
package com.evdanex.video.ui.tools

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.api.RetrofitClient
import kotlinx.coroutines.launch

/**
 * The "留言板" tool: posts a message to the site's guestbook (gbook/report, not tied to a video),
 * shows the site's answer, and lists the guestbook's messages with the administrator's replies,
 * newest first (gbook/get_list), again after each post.
 */
class MessageBoardActivity : AppCompatActivity() {

    private lateinit var etContent: EditText
    private lateinit var btnSubmit: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvReply: TextView
    /**
     * Created with the activity, so a list can be submitted before or after the RecyclerView is
     * attached.
     */
    private val adapter = GbookAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_board)

        findViewById<ImageButton>(R.id.btn_close).setOnClickListener { finish() }
        etContent = findViewById(R.id.et_comment)
        btnSubmit = findViewById(R.id.btn_submit_comment)
        progressBar = findViewById(R.id.progress_bar)
        tvReply = findViewById(R.id.tv_reply)

        btnSubmit.setOnClickListener { submit() }
        findViewById<RecyclerView>(R.id.rv_comments).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        loadMessages()
    }

    private fun loadMessages() {
        lifecycleScope.launch {
            try {
                // The whole list is replaced; on failure, the list shown before stays.
                adapter.submit(RetrofitClient.getApiService().getGbookList().list)
            } catch (e: Exception) {
                Toast.makeText(this@MessageBoardActivity, "留言加载失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun submit() {
        // Trimmed, so input of only spaces is rejected and the posted text has no outer blanks.
        val content = etContent.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入留言内容", Toast.LENGTH_SHORT).show()
            return
        }
        // Stays disabled until the request ends, so taps during the request do not send a second
        // post.
        btnSubmit.isEnabled = false
        progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // Every post from this screen passes 0 as the first argument.
                val resp = RetrofitClient.getApiService().submitReport(0, content)
                tvReply.visibility = View.VISIBLE
                // Only code 1 counts as accepted. Any other code keeps the typed text so it can be
                // sent again, and shows the server's message or a default.
                if (resp.code == 1) {
                    etContent.setText("")
                    tvReply.text = resp.msg.ifBlank { "留言成功，等待管理员回复" }
                    Toast.makeText(this@MessageBoardActivity, "留言成功", Toast.LENGTH_SHORT).show()
                    // Reloads so the new message can appear in the list.
                    loadMessages()
                } else {
                    tvReply.text = resp.msg.ifBlank { "留言失败" }
                }
            } catch (e: Exception) {
                Toast.makeText(this@MessageBoardActivity, "留言失败: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on acceptance, refusal, error and cancellation alike, so the button is
                // re-enabled and the spinner hidden in every case.
                btnSubmit.isEnabled = true
                progressBar.visibility = View.GONE
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_bottom)
    }
}
