/*
 * Signs a user in: onCreate either forwards an existing Session straight to HomeActivity or shows
 * the form, whose button runs doLogin. doLogin validates input, calls ApiClient.login in
 * lifecycleScope, then opens HomeActivity and finishes, or reports the error through showErr.
 */
package com.belrozo.ganhuo.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belrozo.ganhuo.api.ApiClient
import com.belrozo.ganhuo.data.Session
import com.belrozo.ganhuo.databinding.ActivityLoginBinding
import com.belrozo.ganhuo.util.AppUpdater
import kotlinx.coroutines.launch

/** 登录页。 */
class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning before inflation leaves binding uninitialised, so nothing on this path may
        // touch it.
        if (Session.isLoggedIn) { startActivity(Intent(this, HomeActivity::class.java)); finish(); return }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnLogin.setOnClickListener { doLogin() }
        // 启动时检查应用更新
        AppUpdater.check(this)
    }

    private fun doLogin() {
        // Only the account name is trimmed; the password is kept exactly as typed.
        val user = binding.etUser.text?.toString()?.trim().orEmpty()
        val pass = binding.etPass.text?.toString().orEmpty()
        if (user.isEmpty() || pass.isEmpty()) { showErr("请输入账号和密码"); return }
        // Disabling the button stops a second request while one is pending; the finally block
        // restores it on success or failure.
        binding.btnLogin.isEnabled = false
        binding.tvErr.visibility = View.GONE
        lifecycleScope.launch {
            try {
                ApiClient.login(user, pass)
                startActivity(Intent(this@LoginActivity, HomeActivity::class.java)); finish()
            } catch (e: Exception) {
                // An exception without a message shows a generic one.
                showErr(e.message ?: "登录失败")
            } finally {
                binding.btnLogin.isEnabled = true
            }
        }
    }

    private fun showErr(msg: String) {
        binding.tvErr.text = msg
        binding.tvErr.visibility = View.VISIBLE
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
