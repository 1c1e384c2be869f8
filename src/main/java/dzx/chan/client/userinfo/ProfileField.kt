/*
 * Each editable profile field bundles its action title, label, text shown when unset, and maximum
 * input length.
 */
package dzx.chan.client.userinfo

/**
 * Description: 个人信息中可修改的字段
 */
enum class ProfileField(
    val actionLabel: String,
    val label: String,
    val defaultValue: String,
    val maxLength: Int,
) {
    Phone("修改手机号", "手机号", "未绑定", 11),
    NickName("修改昵称", "昵称", "未设置", 24),
    Email("修改电子邮箱", "电子邮箱", "未设置", 128)
}
