/*
 * Shows a settings screen where each control loads its starting value from the shared
 * MiguTvSettingsManager and writes changes back through it. onCreate sets up the view binding and
 * the manager before setupSettings runs. The switches and the spinner save on every change. The
 * proxy text field saves when it loses focus and again in onPause. Reset writes the defaults, puts
 * the default text into the field and recreates the activity so every control reloads from
 * storage.
 */
package com.evdanex.video.ui.migu.settings

import android.app.AlertDialog
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.evdanex.video.databinding.ActivityMiguTvSettingsBinding
import com.evdanex.video.utils.OrientationUtils

/**
 * 咪咕TV设置Activity
 */
@Suppress("SpellCheckingInspection")
class MiguTvSettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMiguTvSettingsBinding
    private lateinit var settingsManager: MiguTvSettingsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)

        binding = ActivityMiguTvSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // This is the application-wide instance, so values written here are seen by every other
        // caller of getInstance.
        settingsManager = MiguTvSettingsManager.getInstance(this)

        setupToolbar()
        // This must run after binding and settingsManager are assigned, because every setup step
        // reads both.
        setupSettings()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "咪咕TV设置"
    }

    private fun setupSettings() {
        setupGithubProxyServers()
        setupRateType()
        setupEnableHDR()
        setupEnableH265()
        setupResetButton()
    }

    private fun setupGithubProxyServers() {
        binding.etGithubProxyServers.setText(settingsManager.getGithubProxyServers())
        // The field saves only when it loses focus, so typing does not write on each keystroke;
        // edits made while the field still has focus are saved by onPause instead.
        binding.etGithubProxyServers.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                settingsManager.setGithubProxyServers(binding.etGithubProxyServers.text.toString())
            }
        }
    }

    private fun setupRateType() {
        val rateNames = arrayOf("标清", "高清", "蓝光", "原画", "4K")
        // 与rateNames一一对应的清晰度值
        val rateValues = listOf(2, 3, 4, 7, 9)

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, rateNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerRateType.adapter = adapter

        // 设置当前选中项
        val currentRate = settingsManager.getRateType()
        val index = rateValues.indexOf(currentRate)
        // A stored rate that is not in rateValues falls back to the first entry; for example, a
        // stored 4 gives index 2, the third name.
        binding.spinnerRateType.setSelection(if (index >= 0) index else 0)

        binding.spinnerRateType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes rateValues, so picking the fourth entry stores 7; rateNames
                // and rateValues must keep the same length and order.
                settingsManager.setRateType(rateValues[position])
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupEnableHDR() {
        // The stored state is set before the listener is attached, so loading it does not trigger
        // a write back.
        binding.switchEnableHdr.isChecked = settingsManager.isEnableHDR()
        binding.switchEnableHdr.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.setEnableHDR(isChecked)
        }
    }

    private fun setupEnableH265() {
        binding.switchEnableH265.isChecked = settingsManager.isEnableH265()
        binding.switchEnableH265.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.setEnableH265(isChecked)
        }
    }

    private fun setupResetButton() {
        binding.btnResetSettings.setOnClickListener {
            showResetConfirmDialog()
        }
    }

    private fun showResetConfirmDialog() {
        // The negative button passes null, which only dismisses the dialog and leaves the stored
        // values unchanged.
        AlertDialog.Builder(this)
            .setTitle("重置设置")
            .setMessage("确定要将所有设置恢复为默认值吗？")
            .setPositiveButton("重置") { _, _ ->
                settingsManager.resetToDefaults()
                // onPause saves the field before the screen is rebuilt, so it must show the default first.
                binding.etGithubProxyServers.setText(settingsManager.getGithubProxyServers())
                // 刷新界面
                recreate()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This is the toolbar up arrow enabled in setupToolbar, and it just closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // This saves the proxy text even when the field still has focus as the screen leaves the
        // foreground.
        saveAllSettings()
    }

    /**
     * 保存所有设置
     */
    private fun saveAllSettings() {
        // 保存GitHub代理服务器
        settingsManager.setGithubProxyServers(binding.etGithubProxyServers.text.toString())
    }
}
