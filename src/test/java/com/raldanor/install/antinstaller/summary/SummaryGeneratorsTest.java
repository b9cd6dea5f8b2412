/*
 * Builds an installer with two answered pages, one holding a conditional field, and adds a few
 * result properties. It then runs each text and HTML summary generator pair and checks that both
 * show an expected label and value. The shared ctx field is set in the test before shows is
 * called, because shows reads it. The last step sets the update properties, so that a line appears
 * which is only expected for an update.
 */
package com.raldanor.install.antinstaller.summary;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.install.antinstaller.summary.ef4lsf.HTMLSummaryGenerator;
import com.raldanor.install.antinstaller.summary.ef4lsf.TextSummaryGenerator;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tp23.antinstaller.Installer;
import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.ResultContainer;
import org.tp23.antinstaller.input.ConditionalField;
import org.tp23.antinstaller.input.InputField;
import org.tp23.antinstaller.input.SecretPropertyField;
import org.tp23.antinstaller.page.Page;
import org.tp23.antinstaller.page.SummaryContentGenerator;

/**
 * Each summary generator, text and HTML, made from the answered pages and the result properties.
 */
class SummaryGeneratorsTest {

    @TempDir
    Path dir;

    private InstallerContext ctx;

    /**
     * Every answer is a SecretPropertyField whose input result holds the answer, and the
     * generators read the summary values from these page fields.
     */
    private static InputField field(String property, String answer) {
        InputField field = new SecretPropertyField();
        field.setProperty(property);
        field.setInputResult(answer);
        return field;
    }

    /** Both forms of a generator show the line. */
    private void shows(SummaryContentGenerator text, SummaryContentGenerator html, String name, String value) {
        String textSummary = text.generate(ctx);
        // The whole generated summary is the failure message, so a mismatch shows what was
        // actually produced.
        assertTrue(textSummary.contains(" | " + name + ": " + value + "\n"), textSummary);
        String htmlSummary = html.generate(ctx);
        // The HTML form puts the label, colon and trailing space in bold, then the value and a br
        // tag before the newline.
        assertTrue(htmlSummary.contains("<b>" + name + ": </b>" + value + "<br>\n"), htmlSummary);
    }

    @Test
    void eachGeneratorMakesTextAndHtml() {
        ctx = new InstallerContext(null, dir.resolve("install.log").toString());
        // The port answer and the profile-file answer sit inside a ConditionalField rather than
        // directly on the page, and both are among the lines checked below.
        ctx.setInstaller(new Installer(new Page[] {
            new Page(field("kernel.installation-type", "server"), field("default.auth.mgr", "pam"),
                    new ConditionalField(field("kernel.tomcat.port", "8080"), field("lsf.profile.file", "/opt/lsf/profile.lsf"))),
            new Page(field("sge.profile.file", "/opt/sge/settings.sh"), field("ekminteractive.ef.hostname", "portal.example"))
        }));
        ResultContainer results = ctx.getInstaller().getResultContainer();
        results.setProperty("ef.jobmanager", "lsf");
        results.setProperty("kernel.java.home", "/opt/java");
        results.setProperty("efinstall.log", "/tmp/efinstall.log");

        // Shown values can differ from the answers: the authentication answer "pam" is expected as
        // "PAM".
        shows(new EfGenericBundleSummaryGeneratorText(), new EfGenericBundleSummaryGeneratorHtml(), "Default Authentication Manager", "PAM");
        shows(new EfGenericBundleSummaryGeneratorText(), new EfGenericBundleSummaryGeneratorHtml(), "- HTTP Port", "8080");
        shows(new EfLsfSummaryGeneratorText(), new EfLsfSummaryGeneratorHtml(), "LSF Profile File", "/opt/lsf/profile.lsf");
        shows(new TextSummaryGenerator(), new HTMLSummaryGenerator(), "LSF Profile File", "/opt/lsf/profile.lsf");
        shows(new EfSgeSummaryGeneratorText(), new EfSgeSummaryGeneratorHtml(), "SGE Profile File", "/opt/sge/settings.sh");
        shows(new EKMCertificatesSummaryGeneratorText(), new EKMCertificatesSummaryGeneratorHtml(), "- RaldaNor Hostname", "portal.example");
        // EF2013 and EF2015 also read the result properties: the job manager list and the Java home
        shows(new EF2013SummaryGeneratorText(), new EF2013SummaryGeneratorHtml(), "LSF Profile File", "/opt/lsf/profile.lsf");
        // The expected label includes padding spaces, which contains matches literally.
        shows(new EF2015SummaryGeneratorText(), new EF2015SummaryGeneratorHtml(), "Java Home       ", "/opt/java");
        shows(new EF2015SummaryGeneratorText(), new EF2015SummaryGeneratorHtml(), "Installation log", "/tmp/efinstall.log");

        // With ef.is.update true and both versions set, the EF2015 pair is expected to add a line
        // showing the old version, 2015.1, as the version to start.
        results.setProperty("ef.is.update", "true");
        results.setProperty("ef.old.version", "2015.1");
        results.setProperty("ef.version", "2017.0");
        shows(new EF2015SummaryGeneratorText(), new EF2015SummaryGeneratorHtml(), "Version to start", "2015.1");
    }
}
