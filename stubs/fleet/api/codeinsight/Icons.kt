// Stand-in for the host IDE platform: icons are only named.
package fleet.api.codeinsight

class ProtocolIcon(val id: String)

object FileTypesProtocolIcons {
  val django = ProtocolIcon("django")
}
