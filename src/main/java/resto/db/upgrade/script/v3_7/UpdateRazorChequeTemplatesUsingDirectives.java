/*
 * Rewrites every ChequeTemplate whose type starts with RAZOR_. It adds a fixed @using directive as
 * the first line and renames namespaces in the existing @using and @inherits lines. The template
 * is then saved with its lines joined by CRLF.
 */
package resto.db.upgrade.script.v3_7;

import org.apache.commons.lang3.StringUtils;

import resto.db.upgrade.UpgradeScript;
import resto.db.upgrade.XMLEntity;
import resto.db.upgrade.XMLEntityDao;

public class UpdateRazorChequeTemplatesUsingDirectives extends UpgradeScript {
    @Override
    public void runUpgradeScript() throws Exception {
        XMLEntityDao dao = getXmlDao();
        for(XMLEntity chequeTemplate : dao.loadAll("ChequeTemplate")) {
            if(chequeTemplate.getProperty("type").getStringValue().startsWith("RAZOR_")) {
                String template = chequeTemplate.getProperty("template").getStringValue();
                // Both LF and CRLF input are accepted; String.split drops trailing empty strings,
                // so trailing blank lines are not kept.
                String[] lines = template.split("\\r?\\n");
                // One extra slot at index 0 holds the added directive, so source line i goes to
                // index i + 1.
                String[] resultLines = new String[lines.length + 1];
                resultLines[0] = "@using Resto.Front.PrintTemplates.RmsEntityWrappers";
                for(int i = 0; i < lines.length; ++i) {
                    if(lines[i].startsWith("@using") || lines[i].startsWith("@inherits")) {
                        // The order of the two replacements matters. "@using X.Cheques.Razor"
                        // becomes "@using X.PrintTemplates.Razor" and then "@using
                        // X.PrintTemplates.Cheques.Razor". In the reverse order the newly inserted
                        // "Cheques" would also become "PrintTemplates".
                        resultLines[i + 1] = lines[i]
                                .replaceAll("Cheques", "PrintTemplates")
                                .replaceAll("Razor", "Cheques.Razor");
                    } else {
                        resultLines[i + 1] = lines[i];
                    }
                }
                String resultTemplate = StringUtils.join(resultLines, "\r\n");
                chequeTemplate.getProperty("template").setStringValue(resultTemplate);
                dao.update(chequeTemplate);
            }
        }
    }
}
