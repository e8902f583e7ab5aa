/*
 * Renders the add-playlist form as one composable lazy-list item. Every input lives in a
 * MutableState the caller passes in, so the form reads and writes state it does not own, and the
 * values last as long as the caller keeps those objects. A top row with back and manage actions
 * comes first, then branding and a two-chip source-type switch. Below that, the fields change
 * between Xtream credentials and an M3U URL. On submit, the current state values go to onXtream or
 * onM3u, depending on the chip selection, and the form itself does no validation or trimming.
 */
package com.selleren.ntplayer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selleren.ntplayer.R

/**
 * Implements a composable function type that takes LazyItemScope, so an instance can be handed
 * straight to a lazy list as item content. The Xtream callback's six arguments are, in order:
 * name, server, username, password, the insecure-HTTP flag and the legacy flag. The M3U callback
 * gets name, URL and the insecure-HTTP flag.
 */
@Suppress("LongParameterList")
internal class AddSourceForm(
    val onXtream: (String, String, String, String, Boolean, Boolean) -> Unit,
    val onM3u: (String, String, Boolean) -> Unit,
    val hasSavedSources: Boolean,
    val onBack: () -> Unit,
    val onManage: () -> Unit,
    val xtreamState: MutableState<Boolean>,
    val nameState: MutableState<String>,
    val serverState: MutableState<String>,
    val usernameState: MutableState<String>,
    val passwordState: MutableState<String>,
    val useLegacyGetState: MutableState<Boolean>,
    val m3uUrlState: MutableState<String>,
    val allowInsecureHttpState: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    /**
     * The itemScope parameter is not used, and the children are emitted in order with no wrapping
     * column of their own.
     */
    @Suppress("LambdaNonRestartableComposable")
    @Composable
    override fun invoke(itemScope: LazyItemScope) {

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no saved sources, no back button is shown. The 1dp spacer still gives the row a
            // first child, so SpaceBetween keeps the manage button pushed to the end instead of
            // moving it to the start.
            if (hasSavedSources) {
                TextButton(
                    onClick = onBack,
                    content = { Text(stringResource(R.string.action_back)) },
                )
            } else {
                Spacer(Modifier.width(1.dp))
            }
            TextButton(
                onClick = onManage,
                content = { Text(stringResource(R.string.manage_lists_data)) },
            )
        }
        Brand()
        Spacer(Modifier.height(22.dp))
        Text(
            text = stringResource(R.string.add_playlist),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = stringResource(R.string.data_encrypted_on_device),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.68f),
        )
        Spacer(Modifier.height(18.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both chips reflect one Boolean: true selects Xtream and false selects M3U. Tapping
            // the chip that is already selected just writes the same value again.
            FilterChip(
                selected = xtreamState.value,
                onClick = { xtreamState.value = true },
                label = { Text(stringResource(R.string.source_xtream_codes)) },
            )
            FilterChip(
                selected = !xtreamState.value,
                onClick = { xtreamState.value = false },
                label = { Text(stringResource(R.string.source_m3u_link)) },
            )
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = nameState.value,
            onValueChange = { value -> nameState.value = value },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.field_name)) },
            singleLine = true,
        )
        // Changing mode only hides the other mode's fields. Their state keeps its text, so
        // switching back restores what was typed, while submit reads only the active mode's fields
        // plus name and the insecure-HTTP flag.
        if (xtreamState.value) {
            Field(
                value = serverState.value,
                onValueChange = { value -> serverState.value = value },
                label = R.string.field_server,
                keyboardType = KeyboardType.Uri,
            )
            Field(
                value = usernameState.value,
                onValueChange = { value -> usernameState.value = value },
                label = R.string.field_username,
            )
            // Masks the entered characters and asks for a password keyboard; the stored value
            // stays plain text in passwordState.
            OutlinedTextField(
                value = passwordState.value,
                onValueChange = { value -> passwordState.value = value },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                label = { Text(stringResource(R.string.field_password)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Checkbox(
                    checked = useLegacyGetState.value,
                    onCheckedChange = { value ->
                        useLegacyGetState.value = value
                    },
                )
                Text(
                    text = stringResource(R.string.legacy_xtream_compatibility),
                    modifier = Modifier.weight(1f),
                    fontSize = 13.sp,
                )
            }
            // The explanation appears only while the legacy option is checked and disappears as
            // soon as it is unchecked.
            if (useLegacyGetState.value) {
                Text(
                    text = stringResource(R.string.legacy_xtream_explanation),
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 12.sp,
                )
            }
        } else {
            Field(
                value = m3uUrlState.value,
                onValueChange = { value -> m3uUrlState.value = value },
                label = R.string.field_m3u_url,
                keyboardType = KeyboardType.Uri,
            )
        }
        // This checkbox sits outside the mode branch, so one flag applies to both source types and
        // survives switching between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Checkbox(
                checked = allowInsecureHttpState.value,
                onCheckedChange = { value ->
                    allowInsecureHttpState.value = value
                },
            )
            Text(
                text = stringResource(R.string.allow_insecure_http),
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
            )
        }
        Text(
            text = stringResource(R.string.insecure_http_warning),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.58f),
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(18.dp))
        // The state values are read inside the click lambda, so the callback gets the latest edits
        // at tap time, not the values from the last composition. For example, a server typed just
        // before tapping is included.
        Button(
            onClick = {
                if (
                    xtreamState.value
                ) {
                    // Empty strings are passed through unchanged, so any check for blank server,
                    // username or password is up to onXtream.
                    onXtream(
                        nameState.value,
                        serverState.value,
                        usernameState.value,
                        passwordState.value,
                        allowInsecureHttpState.value,
                        useLegacyGetState.value,
                    )
                } else {
                    // The Xtream-only values (server, username, password, legacy flag) are not
                    // sent here, even if they hold text from an earlier switch.
                    onM3u(
                        nameState.value,
                        m3uUrlState.value,
                        allowInsecureHttpState.value,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
            content = { Text(stringResource(R.string.add_and_load)) },
        )
        PrivacyPolicyLink()
    }
}
