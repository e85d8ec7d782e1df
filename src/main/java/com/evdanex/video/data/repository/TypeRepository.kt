/*
 * Fetches every VodType from ApiService on the IO dispatcher and reports the rows or an error as a
 * Result.
 */
package com.evdanex.video.data.repository

import com.evdanex.video.data.api.ApiService
import com.evdanex.video.data.model.VodType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TypeRepository(private val apiService: ApiService) {
    
    suspend fun getAllTypes(): Result<List<VodType>> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getAllTypes()
            // Success needs both code 1 and a non-null info; any other code or a missing info
            // becomes a failure carrying response.msg.
            if (response.code == 1 && response.info != null) {
                Result.success(response.info.rows)
            } else {
                Result.failure(Exception(response.msg))
            }
        } catch (e: Exception) {
            // Thrown exceptions are wrapped too, so this function does not throw them.
            Result.failure(e)
        }
    }
}
