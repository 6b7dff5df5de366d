/*
 * Opens a controller firmware archive from a URL in two context operations. The first opens the
 * zip file. The second finds its metadata.ini and firmware.hex entries, then builds and opens an
 * FwZip over them, leaving it in the fwzip field. On exit one operation drops the FwZip reference
 * and the other closes the archive.
 */
package com.zenmerel.newton.embedded.sysctl.utility.fwzip;

import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.utility.context.ContextFmtLog;

import java.io.File;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Открытие архива прошивки контроллера.
 */
class FwZipBuilder extends ContextFmtLog {


    /**
     * Numbered 1 because FwZipOperation reads entries from the zipFile this step opens.
     */
    @Context.Index(1)
    private static class ZipFileOperation extends Context.Operation<FwZipBuilder> {

        @Override
        protected void exit(FwZipBuilder context) throws Exception {
            context.zipFile.close();
        }

        @Override
        protected void init(FwZipBuilder context) throws Exception {
            // The URL must convert to a file URI, since File accepts only the file scheme.
            context.zipFile  = new ZipFile(new File(context.url.toURI()));
        }
    }

    @Context.Index(2)
    private static class FwZipOperation extends Context.Operation<FwZipBuilder> {

        @Override
        protected void exit(FwZipBuilder context) throws Exception {
            context.fwzip = null;
        }

        @Override
        protected void init(FwZipBuilder context) throws Exception {
            ZipEntry iniFile = context.entry("metadata.ini");
            ZipEntry hexFile = context.entry("firmware.hex");
            context.fwzip = new FwZip(context.zipFile, iniFile, hexFile);
            context.fwzip.open(null);
        }
    }


    private URL url;
    private ZipFile zipFile;

    FwZip fwzip;

    FwZipBuilder(URL url) {
        this.url = url;
    }

    /**
     * Returns the named entry, or throws a SysCtlException naming both the entry and the archive
     * URL.
     */
    private ZipEntry entry(String name) {
        ZipEntry entry = zipFile.getEntry(name);
        if (entry != null)
            return entry;

        ExceptionDescription ed = Explain.msg("missing entry in zip-file");
        ed.msg("\tmissing entry '%s' in zip-file '%s'", name, url);
        throw ed.create(SysCtlException::new);
    }
}
