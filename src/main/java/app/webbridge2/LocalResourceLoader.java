package app.webbridge2;

import hk.com.torvoria.android.lib.ACEng;

import app.response.AppConfig;
import app.response.TextCipher;
import app.webbridge.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class LocalResourceLoader
{
	public final HashMap<String, String> resourceKeys = new HashMap<String, String>();
	public final AppConfig owner;
    public HashMap<String, ResourceFile> resourceIndex;

	public LocalResourceLoader(AppConfig owner)
	{
		super();
		this.owner = owner;
	}

	/**
	 * Rebuilds the id index from scratch. It reads "localResources" and its direct subdirectories,
	 * root first.
	 */
	public void load()
	{
        this.resourceIndex = new HashMap<String, ResourceFile>();
        this.resourceKeys.clear();

		File targetDir = new File(this.owner.localPath, "localResources");
		File[] subDirs = targetDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file)
			{
				return file.isDirectory();
			}
		});

		ArrayList<File> targetDirs = new ArrayList<File>();
		targetDirs.add(targetDir);
		if (subDirs != null)
			for (File subDir : subDirs)
				targetDirs.add(subDir);

		for (File dir : targetDirs)
		{
	        File groupIndexFile = new File(dir, "resource.acfg");
			if (groupIndexFile.exists())
			{
			    try
				{
					byte[] rawBytes = FileUtils.readBytes(groupIndexFile);
					String key = TextCipher.cachedKey;
					byte[] utf8Bytes = ACEng.DABM(rawBytes);
					String indexContent = ACEng.DAMS2(new String(utf8Bytes));
					// Each line has the form "name=id1,id2". For "a.bin=x,y", id x maps to (a.bin,
					// 0) and y to (a.bin, 1).
					String[] parts = indexContent.split("\n");
					for (String part : parts)
					{
						String[] keyVal = part.split("=");
						String[] ids = keyVal[1].split(",");
						for (int i = 0; i < ids.length; i++)
						{
							File groupFile = new File(dir, keyVal[0]);
							ResourceFile rf = new ResourceFile(groupFile, i);
							// A repeated id overwrites the earlier entry, so subdirectories read
							// later win over the root.
							this.resourceIndex.put(ids[i], rf);
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

    public class ResourceFile
    {
        public final File file;
        public final int index;

        public ResourceFile(File file, int index)
        {
            super();
            this.file = file;
            this.index = index;
        }
    }
}
