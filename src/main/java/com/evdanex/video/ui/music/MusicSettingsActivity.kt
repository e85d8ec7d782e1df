/*
 * Shows and edits the music download and playback settings held by the shared MusicSettingsManager
 * instance, which is fetched once in onCreate. Each setup method loads one stored value into its
 * view and then attaches a listener that writes changes back. Switches, the seek bar and the
 * spinner write at once, text fields write when they lose focus, and onPause writes all text
 * fields again. The folder picker turns a chosen document tree into a file-system path string. A
 * reset restores defaults in the manager and then pushes every value back into the views.
 */
package com.evdanex.video.ui.music

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import com.evdanex.video.databinding.ActivityMusicSettingsBinding
import com.evdanex.video.music.settings.MusicSettingsManager
import com.evdanex.video.utils.OrientationUtils

/**
 * 音乐设置界面
 * 用于配置下载相关参数
 */
class MusicSettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any setup method runs; every method below reaches its views
     * through it.
     */
    private lateinit var binding: ActivityMusicSettingsBinding
    /**
     * Assigned before setupSettings, since each setup method reads its starting value from it and
     * every listener writes to it.
     */
    private lateinit var settingsManager: MusicSettingsManager

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, before it starts, as the result API requires. Only an OK result carrying a URI
     * is used. A cancelled pick, or a URI that getPathFromUri cannot resolve, leaves both the
     * field and the stored path unchanged. A resolved path is written to the field and to the
     * manager straight away, without waiting for focus loss.
     */
    private val folderPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val uri = result.data?.data
            uri?.let {
                val path = getPathFromUri(it)
                if (path != null) {
                    binding.etDownloadPath.setText(path)
                    settingsManager.downloadPath = path
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationUtils.applyTabletOrientation(this)
        binding = ActivityMusicSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        settingsManager = MusicSettingsManager.getInstance(this)

        setupToolbar()
        setupSettings()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "音乐下载设置"
    }

    /**
     * Every setting is loaded and wired here once. refreshAllSettingsUI repeats the loading part
     * after a reset, and saveAllSettings repeats the writing part for the text fields.
     */
    private fun setupSettings() {
        setupConcurrentCount()
        setupDownloadPath()
        setupDownloadFormat()
        setupIgnoreAccompaniment()
        setupAccompanimentRegex()
        setupRemoveSpecialChars()
        setupSpecialCharsToRemove()
        setupFileNameTemplate()
        setupNeteaseApiUrls()
        setupNeteaseExtendedDownloadUrl()
        setupCarBluetoothLyrics()
        setupAutoPlayOnAppOpen()
        setupPauseMusicOnVideoPlay()
        setupResetButton()
    }

    private fun setupConcurrentCount() {
        val currentCount = settingsManager.downloadConcurrentCount
        val seekBar = binding.seekBarConcurrentCount
        seekBar.max = 29 // 对应 1-30
        // The bar runs from 0 upward while the count starts at 1, so a stored count of 8 sets
        // progress 7. Progress 0 maps to 1 and 29 maps to 30.
        seekBar.progress = currentCount - 1
        binding.tvConcurrentCountValue.text = currentCount.toString()

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val count = progress + 1
                binding.tvConcurrentCountValue.text = count.toString()
                // Only drags by the user are stored. Programmatic changes, such as the one in
                // refreshAllSettingsUI, update only the label.
                if (fromUser) {
                    settingsManager.downloadConcurrentCount = count
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    private fun setupDownloadPath() {
        val currentPath = settingsManager.downloadPath
        binding.etDownloadPath.setText(currentPath)

        // The typed path is saved only when focus leaves the field; onPause covers a field that
        // still has focus when the screen is left.
        binding.etDownloadPath.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                settingsManager.downloadPath = binding.etDownloadPath.text.toString()
            }
        }

        binding.btnBrowsePath.setOnClickListener {
            showBrowsePathDialog()
        }
    }

    private fun setupDownloadFormat() {
        val formats = arrayOf("AUTO", "FLAC", "MP3")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, formats)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.spinnerDownloadFormat.adapter = adapter

        val currentFormat = settingsManager.downloadFormat
        // The spinner shows this same array, so a spinner position and an index into formats
        // always refer to the same entry.
        val currentIndex = formats.indexOf(currentFormat)
        binding.spinnerDownloadFormat.setSelection(currentIndex)

        // Attached after the initial selection is made; onItemSelected turns the position back
        // into the format string, for example position 1 stores "FLAC".
        binding.spinnerDownloadFormat.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                settingsManager.downloadFormat = formats[position]
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupIgnoreAccompaniment() {
        // The start value is set before the listener is attached, so loading the screen does not
        // write the value back.
        binding.switchIgnoreAccompaniment.isChecked = settingsManager.isIgnoreAccompaniment

        binding.switchIgnoreAccompaniment.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.isIgnoreAccompaniment = isChecked
            updateAccompanimentRegexVisibility(isChecked)
        }

        // Setting isChecked above happens before any listener exists, so the regex section's
        // visibility for the stored value has to be applied here by hand.
        updateAccompanimentRegexVisibility(settingsManager.isIgnoreAccompaniment)
    }

    private fun setupAccompanimentRegex() {
        binding.etAccompanimentRegex.setText(settingsManager.accompanimentRegex)

        binding.etAccompanimentRegex.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                settingsManager.accompanimentRegex = binding.etAccompanimentRegex.text.toString()
            }
        }
    }

    private fun updateAccompanimentRegexVisibility(visible: Boolean) {
        // GONE also removes the section's space from the layout, not just its content.
        binding.layoutAccompanimentRegex.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setupRemoveSpecialChars() {
        binding.switchRemoveSpecialChars.isChecked = settingsManager.isRemoveSpecialChars

        binding.switchRemoveSpecialChars.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.isRemoveSpecialChars = isChecked
            updateSpecialCharsVisibility(isChecked)
        }

        // Same reasoning as the accompaniment switch: the initial visibility is applied explicitly
        // because no listener saw the initial state.
        updateSpecialCharsVisibility(settingsManager.isRemoveSpecialChars)
    }

    private fun setupSpecialCharsToRemove() {
        binding.etSpecialChars.setText(settingsManager.specialCharsToRemove)

        binding.etSpecialChars.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                settingsManager.specialCharsToRemove = binding.etSpecialChars.text.toString()
            }
        }
    }

    private fun updateSpecialCharsVisibility(visible: Boolean) {
        binding.layoutSpecialChars.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setupFileNameTemplate() {
        binding.etFileNameTemplate.setText(settingsManager.fileNameTemplate)

        binding.etFileNameTemplate.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                settingsManager.fileNameTemplate = binding.etFileNameTemplate.text.toString()
            }
        }
    }

    private fun setupNeteaseApiUrls() {
        binding.etNeteaseApiUrls.setText(settingsManager.neteaseApiUrls)

        binding.etNeteaseApiUrls.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                settingsManager.neteaseApiUrls = binding.etNeteaseApiUrls.text.toString()
            }
        }
    }

    private fun setupNeteaseExtendedDownloadUrl() {
        binding.etNeteaseExtendedDownloadUrl.setText(settingsManager.neteaseExtendedDownloadUrl)

        binding.etNeteaseExtendedDownloadUrl.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                settingsManager.neteaseExtendedDownloadUrl = binding.etNeteaseExtendedDownloadUrl.text.toString()
            }
        }
    }

    private fun setupCarBluetoothLyrics() {
        // This switch, like the two that follow, writes to the manager on every toggle and hides
        // no other section.
        binding.switchCarBluetoothLyrics.isChecked = settingsManager.isCarBluetoothLyricsEnabled

        binding.switchCarBluetoothLyrics.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.isCarBluetoothLyricsEnabled = isChecked
        }
    }

    private fun setupAutoPlayOnAppOpen() {
        binding.switchAutoPlayOnAppOpen.isChecked = settingsManager.isAutoPlayOnAppOpen

        binding.switchAutoPlayOnAppOpen.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.isAutoPlayOnAppOpen = isChecked
        }
    }

    private fun setupPauseMusicOnVideoPlay() {
        binding.switchPauseMusicOnVideoPlay.isChecked = settingsManager.isPauseMusicOnVideoPlay

        binding.switchPauseMusicOnVideoPlay.setOnCheckedChangeListener { _, isChecked ->
            settingsManager.isPauseMusicOnVideoPlay = isChecked
        }
    }

    private fun setupResetButton() {
        binding.btnResetSettings.setOnClickListener {
            showResetConfirmDialog()
        }
    }

    private fun showBrowsePathDialog() {
        // Opens the system folder picker; the chosen tree comes back through folderPickerLauncher.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        folderPickerLauncher.launch(intent)
    }

    private fun getPathFromUri(uri: Uri): String? {
        // Any exception while resolving the tree is swallowed, so the caller gets null just as it
        // does for a non-directory.
        try {
            val documentFile = DocumentFile.fromTreeUri(this, uri)
            if (documentFile != null && documentFile.isDirectory) {
                return getAbsolutePathFromUri(uri)
            }
        } catch (e: Exception) {
            // 忽略
        }

        // 不是目录或解析失败时返回 null
        return null
    }

    private fun getAbsolutePathFromUri(uri: Uri): String {
        // 由树文档 ID（"卷:相对路径"）拼出绝对路径
        val docId = DocumentsContract.getTreeDocumentId(uri)
        // A tree ID such as "primary:Music/Downloads" becomes
        // "/storage/emulated/0/Music/Downloads", while "ABCD-1234:Songs" becomes
        // "/storage/ABCD-1234/Songs". "primary:" splits into two parts with an empty path, giving
        // "/storage/emulated/0/".
        val split = docId.split(":")
        if (split.size >= 2) {
            val type = split[0]
            val path = split[1]
            // 主存储默认是 emulated/0
            if (type.equals("primary", ignoreCase = true)) {
                return "/storage/emulated/0/$path"
            }
            return "/storage/$type/$path"
        }
        // A document ID without a colon is returned unchanged as the path.
        return docId
    }

    private fun showResetConfirmDialog() {
        // Nothing is changed unless the positive button is pressed; the negative button only
        // closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("重置设置")
            .setMessage("确定要将所有设置恢复为默认值吗？")
            .setPositiveButton("重置") { _, _ ->
                settingsManager.resetToDefaults()
                // 刷新 UI
                refreshAllSettingsUI()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Setting isChecked here fires the switch listeners, which write the same value back and
     * update the section visibility. Setting seek bar progress fires onProgressChanged with
     * fromUser false, so it only updates the label.
     */
    private fun refreshAllSettingsUI() {
        // 重新加载所有设置
        val currentCount = settingsManager.downloadConcurrentCount
        binding.seekBarConcurrentCount.progress = currentCount - 1
        binding.tvConcurrentCountValue.text = currentCount.toString()

        binding.etDownloadPath.setText(settingsManager.downloadPath)

        // Must list the same entries in the same order as setupDownloadFormat, because the spinner
        // position is an index into that list.
        val formats = arrayOf("AUTO", "FLAC", "MP3")
        binding.spinnerDownloadFormat.setSelection(formats.indexOf(settingsManager.downloadFormat))

        binding.switchIgnoreAccompaniment.isChecked = settingsManager.isIgnoreAccompaniment
        updateAccompanimentRegexVisibility(settingsManager.isIgnoreAccompaniment)

        binding.etAccompanimentRegex.setText(settingsManager.accompanimentRegex)

        binding.switchRemoveSpecialChars.isChecked = settingsManager.isRemoveSpecialChars
        updateSpecialCharsVisibility(settingsManager.isRemoveSpecialChars)

        binding.etSpecialChars.setText(settingsManager.specialCharsToRemove)

        binding.etFileNameTemplate.setText(settingsManager.fileNameTemplate)

        binding.etNeteaseApiUrls.setText(settingsManager.neteaseApiUrls)

        binding.etNeteaseExtendedDownloadUrl.setText(settingsManager.neteaseExtendedDownloadUrl)

        binding.switchCarBluetoothLyrics.isChecked = settingsManager.isCarBluetoothLyricsEnabled

        binding.switchAutoPlayOnAppOpen.isChecked = settingsManager.isAutoPlayOnAppOpen

        binding.switchPauseMusicOnVideoPlay.isChecked = settingsManager.isPauseMusicOnVideoPlay
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow just closes this screen; every other item goes to the default
            // handling.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs whenever the screen loses the foreground, so text still being edited in a focused field
     * is stored even though no focus-change event fired.
     */
    override fun onPause() {
        super.onPause()
        // 保存所有未保存的设置
        saveAllSettings()
    }

    /**
     * Writes the current contents of every text field, plus two of the switches, to the manager.
     * The remaining controls have already written their values when they changed.
     */
    private fun saveAllSettings() {
        settingsManager.downloadPath = binding.etDownloadPath.text.toString()
        settingsManager.accompanimentRegex = binding.etAccompanimentRegex.text.toString()
        settingsManager.specialCharsToRemove = binding.etSpecialChars.text.toString()
        settingsManager.fileNameTemplate = binding.etFileNameTemplate.text.toString()
        settingsManager.neteaseApiUrls = binding.etNeteaseApiUrls.text.toString()
        settingsManager.neteaseExtendedDownloadUrl = binding.etNeteaseExtendedDownloadUrl.text.toString()
        settingsManager.isAutoPlayOnAppOpen = binding.switchAutoPlayOnAppOpen.isChecked
        settingsManager.isPauseMusicOnVideoPlay = binding.switchPauseMusicOnVideoPlay.isChecked
    }
}
