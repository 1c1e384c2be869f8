/*
 * Declares one lazily built DrawableResource for each image file in the drawable folder, exposed
 * as an extension property on Res.drawable, plus a collector that puts each of them into a
 * caller's map under its bare name. Each property builds its resource only on first read and
 * returns that same instance afterwards. The collector reads each property in turn, so calling it
 * builds all of them. Every path is the shared MD prefix plus "drawable/" and the file name, and
 * every resource has exactly one ResourceItem with no qualifiers.
 */
package pellania.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash

private const val MD: String = "composeResources/pellania.composeapp.generated.resources/"

@delegate:ResourceContentHash(1037773949)
public val Res.drawable.alipay: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:alipay", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/alipay.png", -1, -1),
    )) }

/**
 * close_24 and close_48 are separate resources with separate ids and files. Nothing here chooses
 * between them; the caller names the one it wants.
 */
@delegate:ResourceContentHash(1644641040)
public val Res.drawable.close_24: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:close_24", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/close_24.png", -1, -1),
    )) }

@delegate:ResourceContentHash(296653173)
public val Res.drawable.close_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:close_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/close_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(379089144)
public val Res.drawable.compose_multiplatform: DrawableResource by lazy {
      // The property name has an underscore where the file name has a hyphen, because a hyphen
      // cannot appear in a Kotlin identifier. The id and the collector's key follow the property
      // name, so lookups use compose_multiplatform, never the file's spelling.
      org.jetbrains.compose.resources.DrawableResource("drawable:compose_multiplatform", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    ))
    }

@delegate:ResourceContentHash(-1532860890)
public val Res.drawable.end_down_64: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:end_down_64", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/end_down_64.png", -1, -1),
    )) }

@delegate:ResourceContentHash(-1174062582)
public val Res.drawable.end_up_64: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:end_up_64", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/end_up_64.png", -1, -1),
    )) }

/**
 * This resource and heart_plus_24 point at .xml files rather than .png, so the same
 * DrawableResource type covers both XML and bitmap files. How each file is decoded is left to
 * whatever loads the resource.
 */
@delegate:ResourceContentHash(249197864)
public val Res.drawable.heart_minus_24: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:heart_minus_24", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/heart_minus_24.xml", -1, -1),
    )) }

@delegate:ResourceContentHash(1914428635)
public val Res.drawable.heart_plus_24: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:heart_plus_24", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/heart_plus_24.xml", -1, -1),
    )) }

@delegate:ResourceContentHash(-774299087)
public val Res.drawable.last_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:last_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/last_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(1162538392)
public val Res.drawable.layout_h1_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:layout_h1_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/layout_h1_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(1638032833)
public val Res.drawable.layout_h2_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:layout_h2_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/layout_h2_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(1143304487)
public val Res.drawable.layout_l1r2_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:layout_l1r2_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/layout_l1r2_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(632970073)
public val Res.drawable.layout_l2r1_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:layout_l2r1_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/layout_l2r1_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(1357417182)
public val Res.drawable.layout_t1b2_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:layout_t1b2_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/layout_t1b2_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(1739923718)
public val Res.drawable.layout_t2b1_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:layout_t2b1_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/layout_t2b1_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(1746868644)
public val Res.drawable.layout_t2b2_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:layout_t2b2_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/layout_t2b2_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(815341474)
public val Res.drawable.layout_t3b3_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:layout_t3b3_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/layout_t3b3_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(1901461616)
public val Res.drawable.layout_v2_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:layout_v2_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/layout_v2_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(716421869)
public val Res.drawable.left_collapse_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:left_collapse_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/left_collapse_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(-1090368548)
public val Res.drawable.modify_config_24: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:modify_config_24", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/modify_config_24.png", -1, -1),
    )) }

@delegate:ResourceContentHash(-112814862)
public val Res.drawable.right_collapse_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:right_collapse_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/right_collapse_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(141318894)
public val Res.drawable.setting_48: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:setting_48", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/setting_48.png", -1, -1),
    )) }

@delegate:ResourceContentHash(-1670833351)
public val Res.drawable.splash_logo_256: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:splash_logo_256", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/splash_logo_256.png", -1, -1),
    )) }

@delegate:ResourceContentHash(-406368230)
public val Res.drawable.splash_market_backdrop: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:splash_market_backdrop",
        setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/splash_market_backdrop.png", -1, -1),
    )) }

@delegate:ResourceContentHash(-58707790)
public val Res.drawable.start_down_64: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:start_down_64", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/start_down_64.png", -1, -1),
    )) }

@delegate:ResourceContentHash(1183349974)
public val Res.drawable.start_up_64: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:start_up_64", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/start_up_64.png", -1, -1),
    )) }

@delegate:ResourceContentHash(-2089878910)
public val Res.drawable.wechat: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:wechat", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/wechat.png", -1, -1),
    )) }

/**
 * This is the only .jpg file in the set, and the path keeps that extension verbatim. Changing the
 * file's format means editing this path as well as the file.
 */
@delegate:ResourceContentHash(-4014502)
public val Res.drawable.wechat_mini_program_code: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:wechat_mini_program_code",
        setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/wechat_mini_program_code.jpg", -1, -1),
    )) }

@delegate:ResourceContentHash(-2071879770)
public val Res.drawable.wechat_pay: DrawableResource by lazy { org.jetbrains.compose.resources.DrawableResource("drawable:wechat_pay", setOf(
      org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/wechat_pay.png", -1, -1),
    )) }

/**
 * Fills the given map rather than returning a new one, so more than one collector can add into a
 * single shared map. Because of the opt-in annotation, any caller must also opt in to
 * InternalResourceApi.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys are the bare property names without the "drawable:" prefix used in each resource id, so a
  // lookup by key must omit that prefix. Reading Res.drawable.alipay here runs its lazy
  // initializer, so after this function returns, all 29 resources exist. put replaces any value
  // already stored under the same key. No key repeats within this list, so a clash could only come
  // from what the map held before the call.
  map.put("alipay", Res.drawable.alipay)
  map.put("close_24", Res.drawable.close_24)
  map.put("close_48", Res.drawable.close_48)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("end_down_64", Res.drawable.end_down_64)
  map.put("end_up_64", Res.drawable.end_up_64)
  map.put("heart_minus_24", Res.drawable.heart_minus_24)
  map.put("heart_plus_24", Res.drawable.heart_plus_24)
  map.put("last_48", Res.drawable.last_48)
  map.put("layout_h1_48", Res.drawable.layout_h1_48)
  map.put("layout_h2_48", Res.drawable.layout_h2_48)
  map.put("layout_l1r2_48", Res.drawable.layout_l1r2_48)
  map.put("layout_l2r1_48", Res.drawable.layout_l2r1_48)
  map.put("layout_t1b2_48", Res.drawable.layout_t1b2_48)
  map.put("layout_t2b1_48", Res.drawable.layout_t2b1_48)
  map.put("layout_t2b2_48", Res.drawable.layout_t2b2_48)
  map.put("layout_t3b3_48", Res.drawable.layout_t3b3_48)
  map.put("layout_v2_48", Res.drawable.layout_v2_48)
  map.put("left_collapse_48", Res.drawable.left_collapse_48)
  map.put("modify_config_24", Res.drawable.modify_config_24)
  map.put("right_collapse_48", Res.drawable.right_collapse_48)
  map.put("setting_48", Res.drawable.setting_48)
  map.put("splash_logo_256", Res.drawable.splash_logo_256)
  map.put("splash_market_backdrop", Res.drawable.splash_market_backdrop)
  map.put("start_down_64", Res.drawable.start_down_64)
  map.put("start_up_64", Res.drawable.start_up_64)
  map.put("wechat", Res.drawable.wechat)
  map.put("wechat_mini_program_code", Res.drawable.wechat_mini_program_code)
  // Last of 29 entries, one for each property declared above. A newly added property cannot be
  // reached through the map until a matching put line is added here.
  map.put("wechat_pay", Res.drawable.wechat_pay)
}
